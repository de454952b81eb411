/*
 * Stand-in for the app's web service (https://ws.radio-service.example/) and for the sports
 * partner's feeds and sign-in service (espn.go.com, m.espn.go.com). Each answer is built from the
 * request and the data files in stubs/data, in the shape the app's entity classes parse; tags,
 * users and their teams are kept in memory. It serves the images, streams and clip it names too.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The data maps are filled once by the constructor and are only read after that. Tags, users and
 * teams change per request on pooled handler threads, which is why they use synchronized or
 * concurrent collections. They last only while the process runs.
 */
public class WebService {

    private static final String WS = "https://ws.radio-service.example/";
    private static final String STREAM = "http://ws.radio-service.example/stream/";
    private static final String[] NAV = { "playlist", "podcasts", "videos", "call_station", "text_station", "help", "settings" };
    private static final String PAGE = WS + "page.php?p=";
    private static final int WHITE = 0xFFFFFF;

    private final File data;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Json> stations, songs, albums, podcasts, episodes, sports;
    private final Json videos, sportsData, misc;
    /** Tagged items ("station:1021", "show:p2", "podcast:e11"; tag id = item id), users, their teams. */
    private final Set<String> tags = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> teams = new ConcurrentHashMap<>();

    private WebService(File data) throws IOException {
        this.data = data;
        Json songData = read("songs.json");
        sportsData = read("sports.json");
        stations = byId(read("stations.json").list("stations"));
        songs = byId(songData.list("songs"));
        albums = byId(songData.list("albums"));
        podcasts = byId(read("podcasts.json").list("podcasts"));
        sports = byId(sportsData.list("sports"));
        episodes = new LinkedHashMap<>();
        for (Json p : podcasts.values()) {
            for (Json e : p.<Json>list("episodes")) {
                // Each episode links back to its podcast, so an episode id alone reaches the host
                // and image. This link makes podcasts and episodes cyclic. Answers therefore copy
                // fields out of them and never embed them, since writing one would overflow the
                // stack.
                e.put("podcast", p);
                episodes.put(e.s("id"), e);
            }
        }
        for (Json u : sportsData.<Json>list("users")) {
            users.put(u.s("login"), u.s("password"));
        }
        videos = read("videos.json");
        misc = read("misc.json");
    }

    /**
     * HTTPS on 127.0.0.1:443 with keystore (PKCS12, changeit) and HTTP on :80. System properties
     * standin.httpsPort, standin.httpPort and standin.data (stubs/data) change the defaults.
     */
    public static WebService start(File keystore) throws IOException {
        WebService service = new WebService(new File(System.getProperty("standin.data", "stubs/data")));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpsPort", 443)), 0);
        try (FileInputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "changeit".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (GeneralSecurityException e) {
            https.stop(0);
            throw new IOException("cannot use " + keystore, e);
        }
        service.servers.add(https);
        service.servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.httpPort", 80)), 0));
        for (HttpServer server : service.servers) {
            server.createContext("/", service::handle);
            server.setExecutor(service.executor);
            server.start();
        }
        return service;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        executor.shutdownNow();
    }

    /** Every request so far as path?query (a POST without query: path?body). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Runs the service until the process ends; the argument is the keystore (target/stub.p12). */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "target/stub.p12"));
        System.out.println("web service stand-in on ports 443 (https) and 80 (http)");
        Thread.currentThread().join();
    }

    /** A missing or unknown item, answered with 404. */
    private static final class Missing extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Missing(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request is logged before routing, so failed requests appear too. Body parameters
            // then override query ones: sid=1 in the query and sid=2 in the body gives sid=2.
            requests.add(path + (query != null ? "?" + query : form.isEmpty() ? "" : "?" + form));
            Map<String, String> q = params(query);
            q.putAll(params(form));
            Object reply = route(path, q, ex.getRequestHeaders().getFirst("Cookie"));
            if (reply instanceof File) {
                String name = ((File) reply).getName();
                type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".aac") ? "audio/aacp" : "video/mp4";
                body = Files.readAllBytes(((File) reply).toPath());
            } else if (reply instanceof String) {
                type = ((String) reply).startsWith("<?xml") ? "text/xml; charset=UTF-8" : "text/html; charset=UTF-8";
                body = ((String) reply).getBytes(StandardCharsets.UTF_8);
            } else {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Missing e) {
            // A Missing whose message starts with "sign" (from session) gives 401, and any other
            // Missing gives 404. Any other exception gives 500 with its text. All of these are
            // sent as JSON.
            code = e.getMessage().startsWith("sign") ? 401 : 404;
            body = Json.of("error", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            body = Json.of("error", e.toString()).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            // a station's stream comes in over time, as from a radio server
            int chunk = type.startsWith("audio/") ? 4096 : body.length;
            for (int i = 0; i < body.length; i += chunk) {
                out.write(body, i, Math.min(chunk, body.length - i));
                out.flush();
                if (chunk < body.length) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private Object route(String path, Map<String, String> q, String cookie) {
        String lang = "spa".equals(q.get("lang")) ? "spa" : "eng";
        if (path.startsWith("/img/") || path.startsWith("/stream/")) {
            // For /img/icon_1021.png the name is icon_1021.png, read from img/. Names ending in
            // .mp4 come from video/ and all others from media/. A name with a slash or a leading
            // dot is refused, so only plain names in those folders are served.
            String name = path.substring(path.indexOf('/', 1) + 1);
            File f = new File(data, (name.endsWith(".png") ? "img/" : name.endsWith(".mp4") ? "video/" : "media/") + name);
            if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
                throw new Missing("no file " + name);
            }
            return f;
        }
        switch (path) {
        case "/ws/getStationPrflMaster.php": return profile(station(q), lang);
        case "/ws/getStationListMaster.php": return stationList(q, lang);
        case "/ws/getNavCntrl.php": return navigation(station(q), lang);
        case "/ws/getSliderMaster.php": return slider(station(q), lang);
        case "/ws/getOverlay.php": return Json.of("getOverlay", overlay(station(q)));
        case "/ws/getSongInfoMaster.php": return songInfo(song(q), lang);
        case "/ws/getLyrics.php": return Json.of("get_lyrics_srv", Json.of("song_id", song(q).s("id"), "lyrics", song(q).s("lyrics").replace("\n", "<br/>")));
        case "/ws/getRecentlyPlayed.php": return recentlyPlayed(station(q), q, lang);
        case "/ws/getPodcasts.php": return podcastList(station(q), lang);
        case "/ws/getPodcastEpisodes.php": return episodeList(podcast(q), lang);
        case "/ws/getVideos.php": return videoList(station(q), lang);
        case "/ws/setTag.php": return setTag(q);
        case "/ws/deleteTag.php": return deleteTag(q);
        case "/ws/getMyTags.php": return myTags(lang);
        case "/ws/getStations.php": return uvStations(q, lang);
        case "/ws/getApps.php": return apps(lang);
        case "/ws/getTwitter.php": return twitter(lang);
        case "/ws/getShowList.php": return subPodcasts("getShowList.php", q, lang);
        case "/ws/getPodcastList.php": return subPodcasts("getPodcastList.php", q, lang);
        case "/ws/getPodcastDetails.php": return podcastDetails(q, lang);
        case "/ws/getSportsCenter.php": return Json.of("root", Json.of("item_0", Json.of("sc_audio_url", STREAM + "station.mp3?sc=audio",
                "sc_video_hi_url", STREAM + "clip.mp4?sc=hi", "sc_video_lo_url", STREAM + "clip.mp4?sc=lo")));
        case "/ws/getEspnNewsSrch.php": return newsSearch(q);
        case "/ws/getEspnTeamSrch.php": return teamNews(q);
        case "/ws/getGames.php": return games(q);
        case "/ws/cachePoll.php": return Json.of("root", Json.of("rtn_msg", "ok"));
        case "/data_services/set_station_text_msg_srv.php": return textStation(station(q), q);
        case "/page.php": return page(q, lang);
        case "/personalization/feeds/sports.xml": return sportsXml(lang);
        case "/personalization/feeds/teams.json": return sportTeams(q);
        case "/composer/myespn": return myTeams(session(cookie));
        case "/composer/favorites/add": return changeTeams(session(cookie), q, true);
        case "/composer/favorites/delete": return changeTeams(session(cookie), q, false);
        case "/wireless/apps/guestservices/login": return login(q);
        case "/wireless/apps/guestservices/register": return register(q);
        default: throw new Missing("no service at " + path);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (!part.isEmpty()) {
                result.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Json station(Map<String, String> q) {
        String id = q.getOrDefault("sid", "");
        id = id.isEmpty() ? q.getOrDefault("station_id", "1021") : id;
        return find(stations, id.isEmpty() ? "1021" : id, "station");
    }

    private Json profile(Json st, String lang) {
        String id = st.s("id");
        Json p = Json.of("station_id", id, "display_station_name", st.get("name"));
        image(p, "logo", "icon_" + id);
        image(p, "main_bg", "main_bg");
        image(p, "list_bg", "list_bg");
        image(p, "splash_scrn", "splash");
        p.putAll(Json.of("splash_duration", 3, "direct_stream", Json.of("url_0", STREAM + st.s("stream") + "?sid=" + id),
                "slider_url", WS + "ws/getSliderMaster.php?sid=" + id, "nav_cntrl_url", WS + "ws/getNavCntrl.php?sid=" + id,
                "app_ver", st.get("app_ver"), "app_ver_url", PAGE + "update&sid=" + id,
                "app_ver_text", misc.t("update_text", lang), "app_ver_ctrl", st.get("app_ver_ctrl")));
        if (st.get("overlay") != null) {
            p.putAll(overlay(st));
        }
        if (Boolean.TRUE.equals(st.get("preroll"))) {
            p.putAll(preroll());
            p.put("pre_roll_video_ctrl", p.s("pre_roll_video_ctrl"));
        }
        return p;
    }

    /**
     * By name for order_by=name, else by distance when lat and lon are given (a decimal comma is
     * taken too), else in data order; order_mthd=desc reverses and qty limits.
     */
    private List<Json> orderedStations(Map<String, String> q) {
        List<Json> list = new ArrayList<>(stations.values());
        Double lat = number(q.get("lat")), lon = number(q.get("lon")), qty = number(q.get("qty"));
        if ("name".equals(q.get("order_by"))) {
            list.sort(Comparator.comparing(st -> st.s("name")));
        } else if (lat != null && lon != null) {
            list.sort(Comparator.comparingDouble(st -> distance(lat, lon, ((Number) st.get("lat")).doubleValue(), ((Number) st.get("lon")).doubleValue())));
        }
        if ("desc".equals(q.get("order_mthd"))) {
            Collections.reverse(list);
        }
        // qty is clamped to the range 0 to the list size after sorting and reversing. Of five
        // stations, qty=2 or qty=2.9 keeps the first two and qty=-1 keeps none. The result is a
        // view of the sorted copy.
        return list.subList(0, qty == null ? list.size() : Math.max(0, Math.min(qty.intValue(), list.size())));
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private Json stationList(Map<String, String> q, String lang) {
        List<Json> items = new ArrayList<>();
        for (Json st : orderedStations(q)) {
            String id = st.s("id");
            items.add(Json.of("station_id", id, "display_station_name", st.get("name"), "genre_name", st.t("genre", "eng"),
                    "genre_name_spa", st.t("genre", "spa"), "city", st.get("city"), "icon", img("icon_" + id), "icon_md5", md5("icon_" + id),
                    "text1", st.t("slogan", lang), "text2", st.get("frequency"), "nxt_srn_url", profileUrl(id)));
        }
        // The hash covers the items' JSON text, so any change in them gives a new list_md5; for
        // example, another lang gives another text1.
        return Json.of("list_md5", md5(items.toString().getBytes(StandardCharsets.UTF_8)), "items", items);
    }

    private static String profileUrl(String id) {
        return WS + "ws/getStationPrflMaster.php?sid=" + id + "&msg_fmt=json";
    }

    private Json navigation(Json st, String lang) {
        String id = st.s("id");
        List<Json> items = new ArrayList<>();
        for (String name : NAV) {
            Json b = Json.of("name", name);
            image(b, "enabled", "nav_" + name + "_on");
            image(b, "focus", "nav_" + name + "_focus");
            image(b, "disabled", "nav_" + name + "_off");
            String service;
            switch (name) {
            case "playlist": service = WS + "ws/getRecentlyPlayed.php?sid=" + id + "&page=0"; break;
            case "podcasts": service = WS + "ws/getPodcasts.php?sid=" + id; break;
            case "videos": service = WS + "ws/getVideos.php?sid=" + id; break;
            case "call_station": service = "tel:" + st.s("phone"); break;
            case "text_station": service = "sms:" + st.s("sms"); break;
            default: service = PAGE + name + "&sid=" + id + "&lang=" + lang;
            }
            // settings comes as srv_url, the key the app reads when nxt_scrn_url is absent.
            b.put(name.equals("settings") ? "srv_url" : "nxt_scrn_url", service);
            items.add(b);
        }
        Json bar = Json.of("count", items.size());
        image(bar, "nav_cntrl_bg", "nav_bg");
        bar.put("items", items);
        return Json.of("htaskbar", bar);
    }

    /** The station's first three songs (the first one live) and an ad. */
    private Json slider(Json st, String lang) {
        String id = st.s("id");
        List<Json> cells = new ArrayList<>();
        for (String songId : st.<String>list("songs").subList(0, Math.min(3, st.list("songs").size()))) {
            // Cell ids join the station and song ids, e.g. 1021-7. The first cell is live and the
            // rest are played.
            Json song = songs.get(songId), cell = cell(id + "-" + songId, albums.get(song.s("album")).s("cover"));
            cells.add(cell);
            cell.putAll(Json.of("cell_img_width", 120, "cell_img_height", 120, "line1", song.get("title"), "line1_color", WHITE, "line1_alpha", 100,
                    "line2", song.get("artist"), "line2_color", 0xFFCC00, "line2_alpha", 90, "cell_atn_url", songInfoUrl(songId, id),
                    "cell_atn_type", "normal", "cell_type", cells.size() == 1 ? "live" : "played", "cell_md5", md5((id + songId).getBytes()),
                    "merc_song_url", PAGE + "buy&song_id=" + songId));
        }
        Json ad = misc.o("ad"), cell = cell(id + "-" + ad.s("id"), ad.s("image"));
        cell.putAll(Json.of("cell_img_width", 240, "cell_img_height", 40, "line1", misc.o("pages").t(ad.s("page"), lang), "line1_color", WHITE,
                "line1_alpha", 100, "cell_atn_url", PAGE + ad.s("page") + "&lang=" + lang, "cell_atn_type", "web",
                "cell_type", "ad", "cell_md5", md5(ad.s("id").getBytes())));
        cells.add(cell);
        return Json.of("slider_id", "slider-" + id, "pause_duration", 5, "pause_on_interact", 10, "poll", 60,
                "poll_url", WS + "ws/getSliderMaster.php?sid=" + id, "overlay_poll_url", WS + "ws/getOverlay.php?sid=" + id, "reload", 1,
                "items_md5", md5(cells.toString().getBytes(StandardCharsets.UTF_8)), "items", cells);
    }

    private Json cell(String id, String image) {
        return Json.of("slider_cell_id", id, "cell_img", img(image), "cell_img_md5", md5(image));
    }

    /**
     * The station's overlay, of the type its "overlay" names: web (opens the page), video (plays
     * the clip) or dial (calls the station's phone); a station without one gets the times only.
     */
    private Json overlay(Json st) {
        Json ov = misc.o("overlay");
        Json o = Json.of("overlay_id", "", "overlay_url", "", "overlay_poll", ov.get("poll"), "overlay_disp_time", ov.get("disp_time"),
                "overlay_hidden_time", ov.get("hidden_time"));
        Object type = st.get("overlay");
        if (type != null) {
            String click = "video".equals(type) ? STREAM + "clip.mp4?sid=" + st.s("id") : "dial".equals(type) ? st.s("phone") : PAGE + ov.s("page");
            image(o, "overlay", ov.s("image"));
            // overlay_type is the type's position in this list: web is 0, video 1 and dial 3. Any
            // other value gives -1, with a click URL that opens the page.
            o.putAll(Json.of("overlay_id", ov.get("id"), "overlay_click_url", click, "overlay_type", Arrays.asList("web", "video", "", "dial").indexOf(type),
                    "overlay_from_top", ov.get("from_top"), "overlay_from_right", ov.get("from_right"), "overlay_name", ov.get("name"),
                    "overlay_resize_small", ov.get("resize_small"), "overlay_resize_medium", ov.get("resize_medium")));
        }
        return o;
    }

    private static String songInfoUrl(String songId, String sid) {
        return WS + "ws/getSongInfoMaster.php?song_id=" + songId + "&sid=" + sid;
    }

    private Json song(Map<String, String> q) {
        return find(songs, q.get("song_id"), "song");
    }

    private Json songInfo(Json song, String lang) {
        Json album = albums.get(song.s("album")), tracks = new Json();
        for (Object t : album.list("tracks")) {
            tracks.put(String.valueOf(tracks.size() + 1), t);
        }
        boolean spa = "spa".equals(lang);
        String id = song.s("id");
        return Json.of("song_id", id, "cover_art", img(album.s("cover")), "line1", song.get("title"), "line2", song.get("artist"),
                "line3", album.get("title"), "line4", (spa ? "Año: " : "Year: ") + album.s("year"),
                "line5", (spa ? "Sello: " : "Label: ") + album.s("label"), "line6", (spa ? "Duración: " : "Length: ") + song.s("duration"),
                "lyrics_url", WS + "ws/getLyrics.php?song_id=" + id, "audio_url", STREAM + "station.mp3?song_id=" + id,
                "merc_song_url", PAGE + "buy&song_id=" + id, "album_song", Json.of("items", tracks));
    }

    /** The ad fields of a list header, and white text. */
    private Json listHeader(String lang) {
        Json ad = misc.o("ad");
        return Json.of("ad_id", ad.get("id"), "ad_url", img(ad.s("image")), "ad_md5", md5(ad.s("image")),
                "ad_click_url", PAGE + ad.s("page") + "&lang=" + lang, "txt_clr", WHITE, "list_txt_alpha", 100);
    }

    /** The ad banner row that ends a list. */
    private Json adRow(String lang) {
        Json ad = misc.o("ad");
        return Json.of("banner_id", ad.get("id"), "banner_content", img(ad.s("image")), "banner_md5", md5(ad.s("image")),
                "width", 240, "height", 40, "atn_type", "web", "click_url", PAGE + ad.s("page") + "&lang=" + lang);
    }

    /** The station's songs, newest first, three a page; the last page ends with an ad. */
    private Json recentlyPlayed(Json st, Map<String, String> q, String lang) {
        String id = st.s("id");
        List<String> ids = st.list("songs");
        Double p = number(q.get("page"));
        // With 7 songs, page=2 gives from 6 and to 7, which is the last page. The ad row is added,
        // eol is 1 and nxt_lst_url is empty. page=5 gives no songs but still the ad, and a
        // negative page reads as 0.
        int page = p == null ? 0 : Math.max(0, p.intValue()), from = Math.min(page * 3, ids.size()), to = Math.min(from + 3, ids.size());
        List<Json> items = new ArrayList<>();
        for (int i = from; i < to; i++) {
            Json song = songs.get(ids.get(i)), album = albums.get(song.s("album"));
            int minutes = (i + 1) * 4;
            items.add(Json.of("song_id", ids.get(i), "line1", song.get("title"), "line2", song.get("artist"), "line3", album.get("title"),
                    "line4", "spa".equals(lang) ? "hace " + minutes + " min" : minutes + " min ago", "line5", song.get("duration"),
                    "cover_art", img(album.s("cover")), "nxt_scrn_url", songInfoUrl(ids.get(i), id)));
        }
        if (to == ids.size()) {
            items.add(adRow(lang));
        }
        Json r = listHeader(lang);
        r.putAll(Json.of("eol", to < ids.size() ? 0 : 1, "items", items,
                "nxt_lst_url", to < ids.size() ? WS + "ws/getRecentlyPlayed.php?sid=" + id + "&page=" + (page + 1) : ""));
        return r;
    }

    /** All podcasts and shows, then an ad. */
    private Json podcastList(Json st, String lang) {
        List<Json> items = new ArrayList<>();
        for (Json p : podcasts.values()) {
            items.add(Json.of("podcast_id", p.get("id"), "line1", p.t("title", lang), "line2", p.get("host"),
                    "line3", p.list("episodes").size() + ("spa".equals(lang) ? " episodios" : " episodes"), "img_url", img(p.s("image")),
                    "nxt_scrn_url", WS + "ws/getPodcastEpisodes.php?podcast_id=" + p.s("id") + "&sid=" + st.s("id")));
        }
        items.add(adRow(lang));
        Json r = listHeader(lang);
        r.put("items", items);
        return r;
    }

    private Json podcast(Map<String, String> q) {
        return find(podcasts, q.get("podcast_id"), "podcast");
    }

    private Json episodeList(Json p, String lang) {
        Json items = new Json();
        for (Json e : p.<Json>list("episodes")) {
            items.put("item_" + (items.size() + 1), Json.of("podcast_episode_id", e.get("id"), "line1", e.t("title", lang),
                    "line2", e.get("date"), "duration", e.get("duration"), "audio_url", episodeAudio(e)));
        }
        return Json.of("root", Json.of("line1", p.t("title", lang), "line2", p.t("description", lang), "txt_clr", WHITE,
                "list_txt_alpha", 100, "items", items));
    }

    private static String episodeAudio(Json e) {
        return STREAM + e.s("file") + "?ep=" + e.s("id");
    }

    private Json preroll() {
        Json pr = videos.o("preroll");
        return Json.of("pre_roll_video_url", STREAM + pr.s("file") + "?preroll=" + pr.s("id"), "pre_roll_video_id", pr.get("id"),
                "pre_roll_video_md5", md5(new File(data, "video/" + pr.s("file"))), "pre_roll_video_log", pr.get("log"),
                "pre_roll_video_ctrl", pr.get("ctrl"));
    }

    /** The videos, none for a station marked "videos": false. */
    private Json videoList(Json st, String lang) {
        Json r = listHeader(lang), items = new Json();
        r.putAll(preroll());
        r.put("pre_roll_click_url", PAGE + "sponsor&lang=" + lang);
        for (Json v : Boolean.FALSE.equals(st.get("videos")) ? new ArrayList<Json>() : videos.<Json>list("videos")) {
            items.put("item_" + items.size(), Json.of("vpodcast_episode_id", v.get("id"), "vpodcast_id", v.get("show"),
                    "line1", v.t("title", lang), "line2", v.t("subtitle", lang), "line3", v.get("date"), "img_url", img(v.s("image")),
                    "img_width", 128, "img_height", 72, "nxt_scrn_url", STREAM + v.s("file") + "?v=" + v.s("id"), "view_type", "video"));
        }
        r.putAll(Json.of("qty", items.size(), "items", items));
        return Json.of("root", r);
    }

    /** tag_station_id tags a station, else podcast_id a show (media_type=show) or a podcast or episode. */
    private Json setTag(Map<String, String> q) {
        String station = q.getOrDefault("tag_station_id", ""), podcast = q.getOrDefault("podcast_id", "");
        String tag = !station.isEmpty() ? stations.containsKey(station) ? "station:" + station : null
                : podcasts.containsKey(podcast) || episodes.containsKey(podcast) ? ("show".equalsIgnoreCase(q.get("media_type")) ? "show:" : "podcast:") + podcast
                : null;
        // An unknown item reports "unknown item" but still echoes the id as tag_id. Tagging an
        // item that is already tagged still reports ok.
        boolean ok = tag != null && (tags.add(tag) || true);
        return Json.of("root", Json.of("rtn_msg", ok ? "ok" : "unknown item", "tag_id", station.isEmpty() ? podcast : station));
    }

    private Json deleteTag(Map<String, String> q) {
        String id = q.getOrDefault("tag_id", "").isEmpty() ? q.getOrDefault("tag_station_id", "") : q.get("tag_id");
        // Removes every tag whose id part matches, whatever its kind: tag_id=p2 drops both show:p2
        // and podcast:p2. The colon keeps 2 from matching station:12.
        return Json.of("root", Json.of("rtn_msg", tags.removeIf(t -> t.endsWith(":" + id)) ? "ok" : "not found"));
    }

    private boolean tagged(String id) {
        // A synchronized set's own locking does not cover streaming, so the lock is held by hand
        // here, as myTags does while copying.
        synchronized (tags) {
            return tags.stream().anyMatch(t -> t.endsWith(":" + id));
        }
    }

    private static Json cacheHeader(String service, int period) {
        return Json.of("cache_period", period, "cache_poll_url", WS + "ws/cachePoll.php?svc=" + service);
    }

    private Json myTags(String lang) {
        Json groups = Json.of("station_grp", new Json(), "show_grp", new Json(), "apod_grp", new Json());
        List<String> list;
        synchronized (tags) {
            list = new ArrayList<>(tags);
        }
        for (String t : list) {
            String id = t.substring(t.indexOf(':') + 1);
            Json group = groups.o(t.startsWith("station") ? "station_grp" : t.startsWith("show") ? "show_grp" : "apod_grp");
            group.put("item_" + group.size(), t.startsWith("station") ? uvStation(stations.get(id), lang) : podcastItem(id, lang));
        }
        Json r = cacheHeader("favorites", 300);
        r.putAll(Json.of("station_grp_qty", groups.o("station_grp").size(), "show_tag_grp_qty", groups.o("show_grp").size(),
                "apod_grp_qty", groups.o("apod_grp").size()));
        r.putAll(groups);
        return Json.of("root", r);
    }

    private Json uvStation(Json st, String lang) {
        String id = st.s("id");
        return Json.of("station_id", id, "tag_id", tagged(id) ? id : "", "display_station_name", st.get("name"),
                "text_1", st.t("slogan", lang), "hs_icon_url", img("icon_" + id), "nxt_scrn_url", profileUrl(id));
    }

    /** A podcast or episode, with the keys of both the show list and the sub-podcast list. */
    private Json podcastItem(String id, String lang) {
        // An id found among episodes is treated as an episode and shows its podcast's title as the
        // description. Any other id is looked up as a podcast.
        Json e = episodes.get(id), p = e == null ? podcasts.get(id) : e.o("podcast"), it = e == null ? p : e;
        String date = e == null ? p.s("updated") : e.s("date");
        return Json.of("station_id", "1021", "podcast_id", id, "playlist_id", id, "tag_id", tagged(id) ? id : "", "show_name", it.t("title", lang),
                "display_artist", p.get("host"), "show_description", e == null ? p.t("description", lang) : p.t("title", lang),
                "updated_at", date, "pub_date", date, "pub_time", e == null ? "" : e.get("time"), "cover_art_sm", img(p.s("image")),
                "cover_art_lg", img(p.s("image")), "media_type", p.get("media_type"),
                "nxt_scrn_url", WS + (e == null ? "ws/getPodcastList.php?podcast_id=" : "ws/getPodcastDetails.php?episode_id=") + id);
    }

    private Json uvStations(Map<String, String> q, String lang) {
        Json r = cacheHeader("stations", 300);
        List<Json> list = orderedStations(q);
        r.put("qty", list.size());
        for (int i = 0; i < list.size(); i++) {
            r.put("item_" + i, uvStation(list.get(i), lang));
        }
        return Json.of("root", r);
    }

    private Json apps(String lang) {
        Json r = cacheHeader("apps", 600);
        List<Json> list = misc.list("apps");
        r.put("itemCt", list.size());
        for (int i = 0; i < list.size(); i++) {
            Json a = list.get(i);
            r.put("item_" + i, Json.of("assc_app_id", a.get("id"), "app_name", a.get("name"), "app_desc", a.t("desc", lang),
                    "store_url", PAGE + "store&app=" + a.s("id"), "app_img", img(a.s("image"))));
        }
        return Json.of("root", r);
    }

    private Json twitter(String lang) {
        Json r = cacheHeader("twitter", 300);
        List<Json> list = misc.list("tweets");
        r.put("itemCt", list.size());
        for (int i = 0; i < list.size(); i++) {
            Json t = list.get(i);
            r.put("item_" + i, Json.of("twitter_id", t.get("id"), "l1", t.t("text", lang), "l2", t.get("user"),
                    "link_url", PAGE + "tweet&id=" + t.s("id") + "&lang=" + lang, "img1", img("twitter_avatar")));
        }
        return Json.of("getTwitter", r);
    }

    /**
     * The shows (getShowList) or podcasts (getPodcastList), or with podcast_id the episodes of
     * one; filter=favorites keeps the tagged ones. Paged by qty (default 10) and page.
     */
    private Json subPodcasts(String service, Map<String, String> q, String lang) {
        List<String> ids = new ArrayList<>();
        if (q.containsKey("podcast_id")) {
            podcast(q).<Json>list("episodes").forEach(e -> ids.add(e.s("id")));
        } else {
            // Without podcast_id, podcasts are filtered by media_type: show for getShowList.php
            // and podcast for getPodcastList.php.
            podcasts.values().stream().filter(p -> p.s("media_type").equals(service.equals("getShowList.php") ? "show" : "podcast"))
                    .forEach(p -> ids.add(p.s("id")));
        }
        if ("favorites".equals(q.get("filter"))) {
            ids.removeIf(id -> !tagged(id));
        }
        Double qty = number(q.get("qty")), p = number(q.get("page"));
        int size = qty == null || qty < 1 ? 10 : qty.intValue(), page = p == null ? 0 : Math.max(0, p.intValue());
        // A missing qty, or one below 1, means 10. With 25 items, qty=10 and page=2 give items 20
        // to 24, numbered item_0 to item_4, with rtn_qty 5 and eol 1.
        int from = Math.min(page * size, ids.size()), to = Math.min(from + size, ids.size());
        Json r = cacheHeader(service, 300);
        r.put("rtn_qty", to - from);
        for (int i = from; i < to; i++) {
            r.put("item_" + (i - from), podcastItem(ids.get(i), lang));
        }
        Map<String, String> next = new LinkedHashMap<>(q);
        next.put("page", String.valueOf(page + 1));
        StringBuilder url = new StringBuilder(WS + "ws/" + service);
        // The next URL repeats every parameter received, in order, with page replaced or appended:
        // filter=favorites&page=0 becomes filter=favorites&page=1. It is set even when eol is 1.
        next.forEach((k, v) -> url.append(url.indexOf("?") < 0 ? '?' : '&').append(encode(k)).append('=').append(encode(v)));
        r.putAll(Json.of("nxt_lst_url", url.toString(), "eol", to < ids.size() ? 0 : 1));
        return Json.of("root", r);
    }

    private Json podcastDetails(Map<String, String> q, String lang) {
        Json e = find(episodes, q.get("episode_id"), "episode"), p = e.o("podcast");
        return Json.of("root", Json.of("podcast_show_id", e.get("id"), "show_name", e.t("title", lang), "display_artist", p.get("host"),
                "audio_src", episodeAudio(e), "cover_art_lg", img(p.s("image")),
                "more_info", p.t("title", lang) + ", " + e.s("date") + " " + e.s("time") + " (" + e.s("duration") + ")",
                "info_txt_alpha", 100, "info_txt_clr", "FFFFFF"));
    }

    private Json textStation(Json st, Map<String, String> q) {
        // A station that takes no texts is checked first, so an empty message to it still gives
        // code 2 rather than 1.
        boolean none = st.s("sms").equals("0"), empty = q.getOrDefault("msg", "").trim().isEmpty();
        String msg = none ? "This station takes no messages" : empty ? "The message is empty" : "Message sent to " + st.s("name");
        return Json.of("set_station_text_msg_srv", Json.of("rtn_code", none ? "2" : empty ? "1" : "0", "rtn_msg", msg));
    }

    /** A web page: the text of a page in misc.json, a news story, or the request itself. */
    private String page(Map<String, String> q, String lang) {
        String p = q.getOrDefault("p", ""), title = p, body = p + " " + q;
        if (misc.o("pages").containsKey(p)) {
            body = misc.o("pages").t(p, lang);
        } else if (p.equals("news")) {
            Json n = news(q.get("id"));
            title = n.s("title");
            body = n.s("date") + ": " + n.s("text");
        }
        return "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>"
                + esc(body) + "</p></body></html>";
    }

    private Json news(String id) {
        return sportsData.<Json>list("news").stream().filter(n -> n.s("id").equals(id)).findFirst().orElseThrow(() -> new Missing("no news " + id));
    }

    private static Json newsItem(Json n) {
        return Json.of("line1", n.get("title"), "line2", n.get("date"), "line3", n.get("text"), "podcast_url", STREAM + "station.mp3?news=" + n.s("id"),
                "image", img("news"), "nxt_scrn_url", PAGE + "news&id=" + n.s("id"));
    }

    /** The news whose title or text holds srch_string, ignoring case. */
    private Json newsSearch(Map<String, String> q) {
        String text = q.getOrDefault("srch_string", "").trim().toLowerCase();
        Json r = new Json();
        for (Json n : sportsData.<Json>list("news")) {
            if ((n.s("title") + " " + n.s("text")).toLowerCase().contains(text)) {
                r.put("item_" + r.size(), newsItem(n));
            }
        }
        r.put("item_count", r.size());
        return Json.of("root", r);
    }

    /** srch_string holds team names, each URL-encoded and followed by ";": a section of news for each. */
    private Json teamNews(Map<String, String> q) {
        Json r = cacheHeader("teams", 300);
        int sections = 0;
        for (String part : q.getOrDefault("srch_string", "").split(";")) {
            String name = decode(part).trim();
            if (name.isEmpty()) {
                continue;
            }
            Json section = Json.of("display_section_name", name);
            for (Json n : sportsData.<Json>list("news")) {
                if (sports.values().stream().flatMap(s -> s.<Json>list("teams").stream())
                        .anyMatch(t -> t.s("name").equalsIgnoreCase(name) && n.list("teams").contains(t.s("id")))) {
                    // The section already holds display_section_name, so size()-1 numbers the
                    // items from item_0.
                    section.put("item_" + (section.size() - 1), newsItem(n));
                }
            }
            // Empty names are skipped without taking a number, so section numbers stay
            // consecutive. item_count counts sections, not news.
            r.put("section_" + sections++, section);
        }
        r.put("item_count", sections);
        return Json.of("root", r);
    }

    /** The games of the sport cat_id (all games for an unknown one). */
    private Json games(Map<String, String> q) {
        Json sport = sports.get(q.getOrDefault("cat_id", "")), r = cacheHeader("games", 60);
        r.put("cat_abbrev", sport == null ? "ALL" : sport.get("abbrev"));
        int n = 0;
        for (Json g : sportsData.<Json>list("games")) {
            // Values are compared as parsed, so an id written as 3 in one place and "3" in another
            // (Long against String) never matches.
            if (sport == null || sport.get("id").equals(g.get("sport"))) {
                r.put("item_" + n++, Json.of("status", g.get("status"), "away_team_abbrev", g.get("away"),
                        "away_team_score", g.get("away_score"), "home_team_abbrev", g.get("home"), "home_team_score", g.get("home_score"),
                        "status_text_color_hex", "FFCC00", "away_team_text_color_hex", "FFFFFF", "away_team_score_text_color_hex", "FFFFFF",
                        "home_team_text_color_hex", "FFFFFF", "home_team_score_text_color_hex", "FFFFFF"));
            }
        }
        return Json.of("root", r);
    }

    private String sportsXml(String lang) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sports>\n");
        for (Json sport : sports.values()) {
            b.append("  <sport>\n    <id>").append(esc(sport.s("id"))).append("</id>\n    <name>").append(esc(sport.t("name", lang)))
                    .append("</name>\n    <teamFeed>http://espn.go.com/personalization/feeds/teams.json?sport=").append(esc(sport.s("id")))
                    .append("</teamFeed>\n  </sport>\n");
        }
        return b.append("</sports>\n").toString();
    }

    private Json sportTeams(Map<String, String> q) {
        Json sport = find(sports, q.get("sport"), "sport");
        List<Json> list = new ArrayList<>();
        sport.<Json>list("teams").forEach(t -> list.add(Json.of("name", t.get("name"), "sport", sport.get("id"), "id", t.get("id"))));
        return Json.of("teams", list);
    }

    private static String swid(String login) {
        // Builds a name-based UUID of the login, in braces and upper case. The same login always
        // gives the same SWID, which lets session recognise the cookie without storing sessions.
        return "{" + UUID.nameUUIDFromBytes(login.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase() + "}";
    }

    private static Json loggedIn(String login) {
        List<Json> cookies = new ArrayList<>();
        for (String[] c : new String[][] { { "SWID", swid(login) }, { "espnAuth", md5(("auth:" + login).getBytes(StandardCharsets.UTF_8)) } }) {
            cookies.add(Json.of("name", c[0], "value", c[1], "version", 0, "comment", "", "domain", ".espn.go.com", "path", "/", "secure", false));
        }
        return Json.of("swid", swid(login), "account", Json.of("swid", swid(login), "login", login), "extras", Json.of("cookies", cookies));
    }

    private static Json refused(String code, String message) {
        return Json.of("swid", "", "error", Json.of("code", code, "message", message));
    }

    private Json login(Map<String, String> q) {
        String login = q.getOrDefault("login", "");
        return users.containsKey(login) && users.get(login).equals(q.get("password")) ? loggedIn(login)
                : refused("INVALID_CREDENTIALS", "The login or password is not correct.");
    }

    private Json register(Map<String, String> q) {
        String login = q.getOrDefault("username", "").trim(), password = q.getOrDefault("password", "");
        if (login.isEmpty() || password.isEmpty() || !password.equals(q.get("passwordConfirm"))) {
            return refused("INVALID_FIELDS", "A user name and two equal passwords are needed.");
        }
        return users.putIfAbsent(login, password) == null ? loggedIn(login) : refused("USER_EXISTS", "This user is already registered.");
    }

    /** The login whose SWID cookie came with the request. */
    private String session(String cookie) {
        // Each cookie part is trimmed and compared with SWID=<swid> for every known user,
        // including users registered since start. With no match, handle answers 401.
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            for (String login : users.keySet()) {
                if (part.trim().equals("SWID=" + swid(login))) {
                    return login;
                }
            }
        }
        throw new Missing("sign in first");
    }

    private Json myTeams(String login) {
        List<Json> list = new ArrayList<>();
        for (String key : teams.getOrDefault(login, Collections.emptySet())) {
            String[] sportTeam = key.split(":");
            String name = sports.get(sportTeam[0]).<Json>list("teams").stream().filter(t -> t.s("id").equals(sportTeam[1])).findFirst().get().s("name");
            list.add(Json.of("text", name, "sport", sportTeam[0], "id", sportTeam[1]));
        }
        return Json.of("myTeams", list);
    }

    /** teams is "sport:id[,sport:id...]"; unknown teams are left out. */
    private Json changeTeams(String login, Map<String, String> q, boolean add) {
        // A set is created even for a delete. changed counts real changes only, so adding a team
        // already held or removing one not held counts nothing.
        Set<String> mine = teams.computeIfAbsent(login, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
        int changed = 0;
        for (String key : q.getOrDefault("teams", "").split(",")) {
            String[] sportTeam = key.trim().split(":");
            boolean known = sportTeam.length == 2 && sports.containsKey(sportTeam[0])
                    && sports.get(sportTeam[0]).<Json>list("teams").stream().anyMatch(t -> t.s("id").equals(sportTeam[1]));
            if (known && (add ? mine.add(key.trim()) : mine.remove(key.trim()))) {
                changed++;
            }
        }
        return Json.of("status", "ok", "changed", changed);
    }

    private Json read(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, Json> byId(List<Json> list) {
        Map<String, Json> result = new LinkedHashMap<>();
        list.forEach(o -> result.put(o.s("id"), o));
        return result;
    }

    private static Json find(Map<String, Json> map, String id, String what) {
        // A missing id is looked up as "", so the answer is a 404 with a message such as "no song
        // null".
        Json o = map.get(id == null ? "" : id);
        if (o == null) {
            throw new Missing("no " + what + " " + id);
        }
        return o;
    }

    private static String img(String name) {
        return WS + "img/" + name + ".png?v=1";
    }

    /** Puts prefix_url and prefix_md5 of the image img/name.png. */
    private void image(Json o, String prefix, String name) {
        o.put(prefix + "_url", img(name));
        o.put(prefix + "_md5", md5(name));
    }

    private String md5(String image) {
        return md5(new File(data, "img/" + image + ".png"));
    }

    private String md5(File f) {
        try {
            return md5(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            throw new Missing("no file " + f.getName());
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Double number(String s) {
        try {
            return s == null || s.isEmpty() ? null : Double.valueOf(s.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
