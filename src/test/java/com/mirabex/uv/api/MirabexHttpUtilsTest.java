/*
 * Calls MirabexHttpUtils and its accessors directly against the web stub, with no screen started,
 * and checks the parsed answers. Each request is asynchronous, so callbacks store their outcome in
 * an atomic holder or flag and the test polls host.runUntil until it is set. initKernel runs
 * before every test so the Kernel exists and the response cache is cleared. myTaggedStations,
 * into, answered and ids are small shared helpers for reading tags, collecting station lists and
 * waiting for a plain answer.
 */
package com.mirabex.uv.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.host.AppTest;
import com.mirabex.univision.list.accessors.StationsForGPSDataAccessor;
import com.mirabex.univision.model.Station;
import com.mirabex.utils.Pair;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.Entity;
import com.norvazo.api.IAsyncCallback;
import com.norvazo.api.ListAsyncCallback;
import com.norvazo.api.SingleAsyncCallback;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MirabexHttpUtilsTest extends AppTest {

    /**
     * The JSON tag list request that myTaggedStations reads back after each change.
     */
    private static final String MY_TAGS = "https://ws.radio-service.example/ws/getMyTags.php?sid=1021&msg_fmt=json";

    @Before
    public void initKernel() {
        Kernel.init(RuntimeEnvironment.getApplication());
        // ChannelMain installs the response cache when it starts; no screen has started here
        MirabexHttpUtils.setResponseCache(null);
    }

    @Test
    public void stationsNearAPointComeNearestFirstWithSpanishChosen() {
        // The default locale is saved here and restored in finally, so later tests are not left in
        // Spanish.
        Locale before = Locale.getDefault();
        // as the screens do when the stored language is Spanish
        Locale.setDefault(new Locale("es"));
        AtomicReference<List<Station>> stations = new AtomicReference<>();
        try {
            // 25.80, -80.20 is the point that the nearest-first order below is measured from.
            new StationsForGPSDataAccessor(25.80, -80.20).get(new ListAsyncCallback<EmptySingleEntity, Station>(EmptySingleEntity.template, Station.template) {
                @Override
                public void onResult(EmptySingleEntity single, List<Station> list) {
                    stations.set(list);
                }

                @Override
                public void onError(String errorText, Throwable e) {
                }
            });
            // onError does nothing, so an error leaves the holder null and this wait fails after
            // 15 s.
            assertTrue(host.runUntil(() -> stations.get() != null, 15000));
        } finally {
            Locale.setDefault(before);
        }
        List<String> ids = new ArrayList<>();
        for (Station station : stations.get()) {
            ids.add(station.getId());
        }
        // Miami's two, then New York's, then Los Angeles'
        assertEquals(Arrays.asList("1031", "1032", "1041", "1042", "1021", "1022"), ids);
    }

    @Test
    public void taggedStationComesBackInMyTagsUntilDeleted() {
        // the station list's star and the radio screen's favorite button
        Kernel.get().addFavorite("1031");
        // isFavorite answers straight away, while the server's tag list is polled until the change
        // shows up.
        assertTrue(Kernel.get().isFavorite("1031"));
        assertTrue(host.runUntil(() -> myTaggedStations().contains("1031"), 15000));
        Kernel.get().deleteFavorite("1031");
        assertTrue(host.runUntil(() -> !myTaggedStations().contains("1031"), 15000));

        // the station list's edit mode sends its changes in one batch
        AtomicBoolean done = new AtomicBoolean();
        // A single tag of type TAG_STATION. Passed as the second argument it is added, and as the
        // third it is removed, as the two calls below show.
        List<Pair<Integer, String>> station = Collections.singletonList(new Pair<Integer, String>(MirabexHttpUtils.TAG_STATION, "1022"));
        MirabexHttpUtils.updateTags("1021", station, Collections.<Pair<Integer, String>>emptyList(), new Date(), answered(done));
        assertTrue(host.runUntil(done::get, 15000));
        assertTrue(myTaggedStations().contains("1022"));
        // Reset so the second wait sees only the answer to the removal.
        done.set(false);
        MirabexHttpUtils.updateTags("1021", Collections.<Pair<Integer, String>>emptyList(), station, new Date(), answered(done));
        assertTrue(host.runUntil(done::get, 15000));
        assertFalse(myTaggedStations().contains("1022"));
    }

    @Test
    public void failedUnreachableOrUnreadableAnswerEndsInOnError() {
        // Three failures, in the order the test name gives: an unknown service, a loopback port
        // where nothing answers, and a page that is not a tag answer.
        String[] urls = {
            "https://ws.radio-service.example/ws/noSuchService.php?sid=1021",
            "http://127.0.0.1:9/ws/getMyTags.php?sid=1021",
            "https://ws.radio-service.example/page.php?p=help",
        };
        for (String url : urls) {
            AtomicReference<String> outcome = new AtomicReference<>();
            MirabexHttpUtils.getMyFavorite(url, new SingleAsyncCallback<MyFavorite>(MyFavorite.template) {
                @Override
                public void onResult(MyFavorite result) {
                    outcome.set("result");
                }

                @Override
                public void onError(String errorText, Throwable e) {
                    outcome.set("error");
                }
            });
            // The URL is the assertion message, so a failing case names itself.
            assertTrue(url, host.runUntil(() -> outcome.get() != null, 15000));
            assertEquals(url, "error", outcome.get());
        }
    }

    /**
     * onError is empty, so a failed request leaves done false and the caller's wait times out.
     */
    private static IAsyncCallback answered(AtomicBoolean done) {
        return new IAsyncCallback() {
            @Override
            public void onResult(String result) {
                done.set(true);
            }

            @Override
            public void onError(String errorText, Throwable e) {
            }
        };
    }

    /** The stations getMyTags answers with, as the favorites list reads them. */
    private List<String> myTaggedStations() {
        AtomicReference<MyFavorite> favorites = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        MirabexHttpUtils.getMyFavorite(MY_TAGS, new SingleAsyncCallback<MyFavorite>(MyFavorite.template) {
            @Override
            public void onResult(MyFavorite result) {
                favorites.set(result);
            }

            @Override
            public void onError(String errorText, Throwable e) {
                error.set(errorText);
            }
        });
        // Waits for either callback, then requires that the result arrived and not an error.
        assertTrue(host.runUntil(() -> favorites.get() != null || error.get() != null, 15000));
        assertNull(error.get());
        List<String> ids = new ArrayList<>();
        for (Entity station : favorites.get().getStations()) {
            // getStations yields Entity values, and each one is read as a MyFavorite for its id.
            ids.add(((MyFavorite) station).getId());
        }
        return ids;
    }

    @Test
    public void loginKeepsEveryCookieOfTheAnswer() throws Exception {
        StringBuilder cookies = new StringBuilder();
        for (String name : new String[] { "SWID", "espnAuth", "BLUE", "espn_s2" }) {
            // Joins four cookie objects with commas; the first gets no leading comma because the
            // builder is still empty.
            cookies.append(cookies.length() == 0 ? "" : ",").append("{\"name\":\"").append(name)
                    .append("\",\"value\":\"v\",\"version\":0,\"comment\":\"\",\"domain\":\".espn.go.com\",\"path\":\"/\",\"secure\":false}");
        }
        // Once this login answer is parsed, the Kernel's cookies must hold all four names, in the
        // order given.
        Login login = (Login) Login.template.parseEntity("{\"swid\":\"{0F1E2D3C}\",\"extras\":{\"cookies\":[" + cookies + "]}}");
        assertTrue(login.isLogged());
        List<String> names = new ArrayList<>();
        for (Cookie cookie : Kernel.get().getCookies()) {
            names.add(cookie.getName());
        }
        assertEquals(Arrays.asList("SWID", "espnAuth", "BLUE", "espn_s2"), names);
    }

    @Test
    public void storedStationsAreTheListSet() {
        AtomicReference<List<Station>> all = new AtomicReference<>();
        MirabexHttpUtils.getStations(into(all));
        assertTrue(host.runUntil(() -> all.get() != null, 15000));
        // a later list, nearest first, parsed before the whole list is stored
        AtomicReference<List<Station>> near = new AtomicReference<>();
        // The nearest-first list is fetched after the full list, so the stored order checked below
        // must not follow it.
        new StationsForGPSDataAccessor(25.80, -80.20).get(into(near));
        assertTrue(host.runUntil(() -> near.get() != null, 15000));
        // Only the full list is set, so the restored list must match it and not the near list.
        Kernel.get().setStations(all.get());
        // the next run restores them
        Kernel.finish();
        Kernel.init(RuntimeEnvironment.getApplication());
        assertEquals(ids(all.get()), ids(Kernel.get().getStations()));
    }

    private static ListAsyncCallback<EmptySingleEntity, Station> into(AtomicReference<List<Station>> stations) {
        return new ListAsyncCallback<EmptySingleEntity, Station>(EmptySingleEntity.template, Station.template) {
            @Override
            public void onResult(EmptySingleEntity single, List<Station> list) {
                stations.set(list);
            }

            @Override
            public void onError(String errorText, Throwable e) {
            }
        };
    }

    private static List<String> ids(List<Station> stations) {
        List<String> ids = new ArrayList<>();
        for (Station station : stations) {
            ids.add(station.getId());
        }
        return ids;
    }
}
