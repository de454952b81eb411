/*
 * Serves both as a template whose parseList turns a sports XML document into instances and as one
 * parsed sport holding a name and a team feed URL. Parsing walks the pull-parser events once,
 * collecting the name and teamFeed text inside each sport element and adding an entry when that
 * element closes.
 */
package com.mirabex.uv.api;

import com.norvazo.api.ListEntity;
import com.norvazo.api.XmlEntity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * One sport of the partner's sports.xml, which has this shape (other elements are skipped):
 * <pre>
 * &lt;sports&gt;
 *   &lt;sport&gt;
 *     &lt;name&gt;Fútbol&lt;/name&gt;
 *     &lt;teamFeed&gt;http://host/teams.json?sport=600&lt;/teamFeed&gt;
 *   &lt;/sport&gt;
 *   ...
 * &lt;/sports&gt;
 * </pre>
 * teamFeed is the full URL of the sport's team list (see {@link EspnMyTeams}), used as given.
 * Both elements are required.
 */
public class EspnMySports implements ListEntity {

    private static final String SPORT = "sport";
    private static final String NAME = "name";
    private static final String TEAM_FEED = "teamFeed";

    private String name;
    private String teamFeed;

    /**
     * An empty instance to call parseList on; its fields are null.
     */
    public static final EspnMySports template = new EspnMySports();

    public EspnMySports() {

    }

    public EspnMySports(String name, String teamFeed) {
        this.name = name;
        this.teamFeed = teamFeed;
    }

    /**
     * Sports keep document order. A sport without a name or a teamFeed throws.
     */
    public List<ListEntity> parseList(String data) throws Exception {
        XmlPullParser parser = XmlEntity.getXmlFactory().newPullParser();
        parser.setInput(new StringReader(data));
        List<ListEntity> result = new ArrayList<ListEntity>();
        String sportName = null;
        String sportFeed = null;
        // name and teamFeed count only between a sport's start and end tags, so same-named
        // elements elsewhere are ignored.
        boolean inSport = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (SPORT.equals(parser.getName())) {
                    inSport = true;
                    // Reset for each sport so the previous sport's values can't fill a missing
                    // one.
                    sportName = null;
                    sportFeed = null;
                } else if (inSport && NAME.equals(parser.getName())) {
                    // nextText reads the element's text and leaves the parser on its end tag; it
                    // throws if the element holds child elements.
                    sportName = parser.nextText();
                } else if (inSport && TEAM_FEED.equals(parser.getName())) {
                    sportFeed = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && SPORT.equals(parser.getName())) {
                // One incomplete sport fails the whole list; no partial result is returned.
                if (sportName == null || sportFeed == null) {
                    throw new Exception("sport without " + NAME + " or " + TEAM_FEED);
                }
                result.add(new EspnMySports(sportName, sportFeed));
                inSport = false;
            }
        }
        // A document with no sport elements gives an empty list.
        return result;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the URL of this sport's team list
     */
    public String getTeamFeed() {
        return teamFeed;
    }
}
