/*
 * Plays radio stations through the MediaServiceFacade that Kernel hands out, taking
 * ShadowSpeaker's counts as proof that sound reached the speaker and the service's start and stop
 * broadcasts as what the screens would receive. Each test initialises Kernel. The playing tests
 * wait for the facade to be ready, load a station's profile with chooseStation, and call play and
 * stop on separate threads while runUntil drives the host.
 */
package com.mirabex.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirabex.host.AppTest;
import com.mirabex.host.ShadowSpeaker;
import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.univision.model.MasterProfile;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleAsyncCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MediaServiceFacadeTest extends AppTest {

    /**
     * Copy-on-write, so the receiver may append while a wait condition iterates over it.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    @Test
    public void mp3AndAacStationsPlayUntilStopped() {
        Context app = RuntimeEnvironment.getApplication();
        Kernel.init(app);
        // the radio screen listens for these
        IntentFilter filter = new IntentFilter(MediaPlayerService.START_CLIB_ACTION);
        filter.addAction(MediaPlayerService.STOP_CLIB_ACTION);
        // Its outer instance is this test, not an Activity, so ShadowActivityReceiver passes the
        // context on unchanged.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        MediaServiceFacade facade = Kernel.get().getMediaServiceAccessor();
        assertTrue("service bound", host.runUntil(facade::isReady, 10000));

        // 1021 streams MP3, 1022 AAC
        for (String station : new String[] { "1021", "1022" }) {
            chooseStation(station);
            // Broadcasts and speaker counts are cleared per station, so the second station cannot
            // pass on what the first one produced.
            broadcasts.clear();
            ShadowSpeaker.reset();
            // as RadioActivity.playRadio does
            new Thread(() -> Kernel.get().getMediaServiceAccessor().play(Kernel.get().getChannelStreamUrl())).start();
            // Playing means all three conditions together: state 1, a loud sample written and
            // START received.
            assertTrue(station + " plays", host.runUntil(() -> facade.state() == 1 && ShadowSpeaker.loudSamples() > 0
                    && broadcasts.contains(MediaPlayerService.START_CLIB_ACTION), 20000));

            // the stand-in's stream lasts 5 s and then ends; decoding runs ahead of real time
            assertTrue(station + " plays on", host.runUntil(() -> ShadowSpeaker.samplesWritten() >= 2 * 22050, 20000));

            // as RadioActivity.stopRadio does
            new Thread(() -> Kernel.get().getMediaServiceAccessor().stop()).start();
            assertTrue(station + " stops", host.runUntil(() -> facade.state() == 0
                    && broadcasts.contains(MediaPlayerService.STOP_CLIB_ACTION), 10000));
        }
        // Each station had its own stream requested: the MP3 path for 1021 and the AAC path for
        // 1022.
        assertTrue(web.requests().contains("/stream/station.mp3?sid=1021"));
        assertTrue(web.requests().contains("/stream/station.aac?sid=1022"));
    }

    /** Loads the station's profile, as picking it in the station list does. */
    private void chooseStation(String stationId) {
        // A holder the anonymous callback can fill, since the callback may capture only
        // effectively final locals.
        AtomicReference<MasterProfile> profile = new AtomicReference<>();
        MirabexHttpUtils.getMasterProfile(stationId, "eng", new SingleAsyncCallback<MasterProfile>(MasterProfile.template) {
            @Override
            public void onResult(MasterProfile result) {
                profile.set(result);
            }

            // An error leaves the holder empty, so the wait below fails after 15000 ms.
            @Override
            public void onError(String errorText, Throwable e) {
            }
        });
        assertTrue(host.runUntil(() -> profile.get() != null, 15000));
        Kernel.get().setProfile(profile.get());
        Kernel.get().setStationId(stationId);
    }

    @Test
    public void unreachableStreamFailsWithItsNetworkError() {
        Kernel.init(RuntimeEnvironment.getApplication());
        try {
            // A failed connection surfaces as a RuntimeException from play that wraps an
            // IOException; returning normally fails the test.
            Kernel.get().getMediaServiceAccessor().play("http://127.0.0.1:9/stream.mp3");
            fail("played");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), e.getCause() instanceof IOException);
        }
    }

    @Test
    public void streamWithoutFramesEndsItsRunAndStops() throws Exception {
        // silence with no frame in it, then a stream that ends before its first frame
        for (int size : new int[] { 10000, 1000 }) {
            StreamPlayer player = new StreamPlayer();
            AtomicBoolean failed = new AtomicBoolean();
            player.setOnAudioStoppedOnError(() -> failed.set(true));
            // as the service reopens the station's stream
            player.setReopenStream(() -> player.setInputStream(new ByteArrayInputStream(new byte[size])));
            // play returns only after its run ends, since the error flag is read right after it
            // with no wait; each reopen hands over a new stream of the same size.
            player.play(new ByteArrayInputStream(new byte[size]), new DecoderFactory().createDecoder(DecoderFactory.FFMPEG_MP3));
            assertTrue(size + " reported", failed.get());
            // as the service stops the player it still holds
            Thread stop = new Thread(player::stop);
            stop.start();
            // stop runs on its own thread, so a hanging stop shows up as a thread still alive
            // after 5000 ms instead of a stuck test.
            stop.join(5000);
            assertFalse(size + " stops", stop.isAlive());
        }
    }

    @Test
    public void nativePlaybackStopsTheRadioFirst() {
        Kernel.init(RuntimeEnvironment.getApplication());
        MediaServiceFacade facade = Kernel.get().getMediaServiceAccessor();
        assertTrue("service bound", host.runUntil(facade::isReady, 10000));
        chooseStation("1021");
        new Thread(() -> facade.play(Kernel.get().getChannelStreamUrl())).start();
        assertTrue("radio plays", host.runUntil(() -> facade.state() == 1, 20000));
        // a podcast started through the service's interface, which its native and proxy starts share
        MediaPlayerService service = host.mediaService.get();
        // The radio must already be playing, so that this start has a stream to close; a null
        // aacStream afterwards is the sign that it was closed.
        service.createNativePlayer("http://ws.radio-service.example/stream/station.mp3?sc=audio", 0);
        assertNull("radio stream closed", service.aacStream);
    }
}
