/*
 * Parses a JSON object whose "myTeams" array holds team objects into a list of MyTeams. Each entry
 * holds the team's display text, sport identifier and team identifier.
 */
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
	 * All three keys are required; getString throws JSONException when any of them is missing.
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
	    JSONObject json = new JSONObject(data);
	    
	    // A missing or non-array "myTeams" key throws JSONException.
	    JSONArray myteams = json.getJSONArray(ROOT);
	    int count = myteams.length();
		List<ListEntity> result = new ArrayList<ListEntity>();
		Teams.clear();
		for(int i=0 ;i<count;i++){
			// The cast throws ClassCastException if an array element is not a JSON object.
			JSONObject jsonTeam = (JSONObject) myteams.get(i);
			result.add(new MyTeams(jsonTeam));
			
		}
	    return  result;
	 
	  }


  /**
   * Name of MyTeam
   * @return
   */
  public String getName() {
	  return name;
  }


}
