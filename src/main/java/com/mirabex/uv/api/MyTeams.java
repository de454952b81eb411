package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTeams implements ListEntity {

	private String name;
	private String sportId;
	private String teamId;

	private static final String ROOT = "myTeams";
	private static final String NAME = "text";
	private static	List<String> Teams = new ArrayList<String>();
	public static final MyTeams template = new MyTeams();

  
	public String getTeamId() {
		return teamId;
	}

	public String getSportId() {
		return sportId;
	}

	/**
	 * The text, sport and id keys are all required; getString throws if any is missing.
	 */
	public MyTeams(JSONObject object) throws JSONException {
        name = object.getString(NAME);
        sportId = object.getString("sport"); 
        teamId = object.getString("id"); 
	}
    
	public MyTeams(){}
	
	  /**
	   * Parse teams list from JSON array
	   */
	  @Override
	  public List<ListEntity> parseList(String data) throws Exception {
	    JSONObject jsonObjectTmp = new JSONObject(data);
	    
	    // Expects a top-level myTeams array; teams keep array order, and an entry that is not an
	    // object fails the cast.
	    JSONArray myteams = jsonObjectTmp.getJSONArray(ROOT);
	    int count = myteams.length();
		List<ListEntity> entArray = new ArrayList<ListEntity>();
		Teams.clear();
		for(int i=0 ;i<count;i++){
			JSONObject jsObj = (JSONObject) myteams.get(i);
			MyTeams mt = new MyTeams(jsObj);
			entArray.add(mt);
			
		}
	    return  entArray;
	 
	  }


  /**
   * Name of MyTeam
   * @return
   */
  public String getName() {
	  return name;
  }


}
