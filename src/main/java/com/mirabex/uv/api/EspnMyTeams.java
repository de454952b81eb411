/*
 * Turns the JSON team feed into a list of teams, one per array element, with the same type serving
 * as the parse template. Each team keeps its name plus the sport and team ids, which are joined
 * into the sport:id key only when asked.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One team of a sport's team feed (EspnMySports.getTeamFeed), which has this shape:
 * <pre>
 * {"teams":[{"name":"Real Madrid","sport":"600","id":"86"}, ...]}
 * </pre>
 * All three keys are required. The composer param is "sport:id", the key favorites/add and
 * favorites/delete take.
 */
public class EspnMyTeams implements ListEntity {

    private static final String ROOT = "teams";
    private static final String NAME = "name";
    private static final String SPORT = "sport";
    private static final String ID = "id";

    private String name;
    private String sportId;
    private String teamId;

    public static final EspnMyTeams template = new EspnMyTeams();

    public EspnMyTeams(JSONObject object) throws JSONException {
        // getString throws JSONException for a missing key, so one incomplete team aborts the
        // whole list; numeric values are accepted and turned into text.
        name = object.getString(NAME);
        sportId = object.getString(SPORT);
        teamId = object.getString(ID);
    }

    public EspnMyTeams() {

    }

    /**
     * Teams keep array order.
     */
    public List<ListEntity> parseList(String data) throws Exception {
        // A missing teams key or a root that isn't an object throws.
        JSONArray teams = new JSONObject(data).getJSONArray(ROOT);
        List<ListEntity> result = new ArrayList<ListEntity>();
        for (int i = 0; i < teams.length(); i++) {
            result.add(new EspnMyTeams(teams.getJSONObject(i)));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    /**
     * @return "sportId:teamId", the value sent to favorites/add
     */
    public String getComposerParam() {
        // e.g. sport 600 and id 86 give 600:86.
        return sportId + ":" + teamId;
    }
}
