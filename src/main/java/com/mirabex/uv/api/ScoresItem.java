/*
 * Holds one game row of a scoreboard: a status line plus an away Team and a home Team, each with a
 * name, a score and two text colours. Colours arrive as hex without '#' and are parsed inside
 * separate try blocks. A failure is logged and leaves the colour variable at its prior value. The
 * names, scores and status are required and throw JSONException when missing.
 */
package com.mirabex.uv.api;

import android.graphics.Color;

import com.norvazo.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoresItem {

    private static final String STATUS = "status";
    private static final String AWAY_TEAM_SHORTNAME = "away_team_abbrev";
    private static final String AWAY_TEAM_TEXT_COLOR_HEX = "away_team_text_color_hex";
    private static final String AWAY_TEAM_SCORE = "away_team_score";
    private static final String AWAY_TEAM_SCORE_TEXT_COLOR_HEX = "away_team_score_text_color_hex";
    private static final String HOME_TEAM_SHORTNAME = "home_team_abbrev";
    private static final String HOME_TEAM_TEXT_COLOR_HEX = "home_team_text_color_hex";
    private static final String HOME_TEAM_SCORE = "home_team_score";
    private static final String HOME_TEAM_SCORE_TEXT_COLOR_HEX = "home_team_score_text_color_hex";
    private static final String STATUS_TEXT_COLOR_HEX = "status_text_color_hex";

    private String status;
    private Team awayTeam;
    private Team homeTeam;
    private int statusTextColor;

    /**
     * Only the status, the two team abbreviations and the two scores can make this throw; no
     * colour problem does.
     */
    public ScoresItem(JSONObject root) throws JSONException {
        status = root.getString(STATUS);

        // Color.TRANSPARENT is 0, alpha included, so an away colour that is missing or bad ends up
        // fully transparent.
        int textColor = Color.TRANSPARENT;
        try {
            // For example "1A2B3C" becomes "#1A2B3C"; Color.parseColor also accepts eight-digit
            // AARRGGBB values.
            String awayTeamTextColorHex = '#' + root.getString(AWAY_TEAM_TEXT_COLOR_HEX);
            textColor = Color.parseColor(awayTeamTextColorHex);
        } catch (Exception e) {
            LogFactory.get().e(ScoresItem.class, "", e);
        }

        int scoreTextColor = Color.TRANSPARENT;
        try {
            String awayTeamScoreTextColorHex = '#' + root.getString(AWAY_TEAM_SCORE_TEXT_COLOR_HEX);
            scoreTextColor = Color.parseColor(awayTeamScoreTextColorHex);
        } catch (Exception e) {
            LogFactory.get().e(ScoresItem.class, "", e);
        }

        // The Team is built now so it captures the away colours before the two locals are
        // overwritten by the home values below.
        awayTeam = new Team(root.getString(AWAY_TEAM_SHORTNAME), root.getString(AWAY_TEAM_SCORE), textColor, scoreTextColor);

        // The home team keeps the away team's colors when its own are missing or invalid
        try {
            String homeTeamTextColorHex = '#' + root.getString(HOME_TEAM_TEXT_COLOR_HEX);
            textColor = Color.parseColor(homeTeamTextColorHex);
        } catch (Exception e) {
            LogFactory.get().e(ScoresItem.class, "", e);
        }

        try {
            String homeTeamScoreTextColorHex = '#' + root.getString(HOME_TEAM_SCORE_TEXT_COLOR_HEX);
            scoreTextColor = Color.parseColor(homeTeamScoreTextColorHex);
        } catch (Exception e) {
            LogFactory.get().e(ScoresItem.class, "", e);
        }

        homeTeam = new Team(root.getString(HOME_TEAM_SHORTNAME), root.getString(HOME_TEAM_SCORE), textColor, scoreTextColor);

        // On failure statusTextColor keeps its field default of 0, which is also transparent.
        try {
            statusTextColor = Color.parseColor('#' + root.getString(STATUS_TEXT_COLOR_HEX));
        } catch (Exception e) {
            LogFactory.get().e(ScoresItem.class, "", e);
        }
    }

    public String getStatus() {
        return status;
    }

    public Team getAwayTeam() {
        return this.awayTeam;
    }

    public Team getHomeTeam() {
        return homeTeam;
    }

    public int getStatusTextColor() {
        return statusTextColor;
    }

    /**
     * Non-static inner class, so each Team holds a reference to its ScoresItem and needs an
     * enclosing instance to be created.
     */
    public class Team {

        private int scoreTextColor;
        private int textColor;
        private String shortName;
        private String score;

        public Team(String shortName, String score, int textColor, int scoreTextColor) {
            this.shortName = shortName;
            this.score = score;
            this.textColor = textColor;
            this.scoreTextColor = scoreTextColor;
        }

        public int getScoreTextColor() {
            return scoreTextColor;
        }

        public int getTextColor() {
            return textColor;
        }

        public String getScore() {
            return score;
        }

        public String getShortName() {
            return shortName;
        }
    }
}
