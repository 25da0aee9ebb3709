/*
 * Robolectric tests of video playback driven from the web page. Each test builds
 * RalnonexWebActivity and takes the JavaScript bridge registered as "Android", then calls its
 * video methods as page script would. start() sets the video data, launches the player through the
 * bridge, builds VideoActivity from the captured request intent and fakes its surface being
 * created. play() also registers the main and alternate paths with ShadowMediaPlayer so they load,
 * then checks that playback began. returnResult() hands VideoActivity's result back to the web
 * screen, and the tests then check which URL its WebView loads.
 */
package com.ralnonex.ralnonex;

import static com.dalrivia.goldkeygui.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dalrivia.goldkeygui.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/** Video from the page, its subtitles, and the page's control of the playing video. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Return path given to setVideoData: the request must carry it as vidReturnPath, and after a
     * finished video the WebView loads it.
     */
    static final String BACK = "https://www.examplelearn.example/after-video";
    /**
     * Web screen, bridge, last request and last VideoActivity controller; every start() call
     * replaces the last two, so a test that starts a second video works on the newest pair.
     */
    RalnonexWebActivity web;
    RalnonexJavaScriptInterface bridge;
    Intent request;
    ActivityController<VideoActivity> videoController;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        web = Robolectric.buildActivity(RalnonexWebActivity.class,
                new Intent().putExtra("url", "https://www.examplelearn.example/classroom/")).setup().get();
        bridge = (RalnonexJavaScriptInterface) shadowOf(web.webView).getJavascriptInterface("Android");
    }

    /** A video that the player knows plays on its surface. */
    VideoActivity play(boolean controls, String path, String alt) throws Exception {
        // ShadowMediaPlayer can only prepare data sources it has MediaInfo for: 60000 gives a
        // one-minute duration and 0 a zero preparation delay, so preparing completes at once.
        for (String p : new String[]{path, alt}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        VideoActivity video = start(controls, path, alt);
        assertTrue(player(video).isPlaying());
        return video;
    }

    /** The page asks for a video; the player is started on its surface. */
    VideoActivity start(boolean controls, String path, String alt) throws Exception {
        // These values are what LaunchVideoPlayer puts into the request it starts for a result, as
        // the vidReturnPath check on the captured intent shows.
        bridge.setVideoData(controls, path, BACK, "Lesson video", false);
        bridge.set3DVideo(false);
        bridge.altVideo(alt);
        bridge.LaunchVideoPlayer();
        request = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(BACK, request.getStringExtra("vidReturnPath"));
        videoController = Robolectric.buildActivity(VideoActivity.class, request).setup();
        VideoActivity video = videoController.get();
        SurfaceView surface = video.findViewById(R.id.surface);
        // Robolectric's SurfaceView never creates a surface by itself, so every callback
        // registered on its fake holder is told surfaceCreated by hand, the step a device performs
        // on its own.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        settle();
        return video;
    }

    /**
     * Reads the VideoActivity field named player by reflection, so tests can reach its
     * ShadowMediaPlayer to fire listeners or set the position.
     */
    static MediaPlayer player(VideoActivity video) {
        return ReflectionHelpers.getField(video, "player");
    }

    /**
     * VideoActivity must already be finishing; its result code and intent go to the web screen as
     * the answer to the captured request, as Android would deliver them on return.
     */
    void returnResult(VideoActivity video) throws Exception {
        assertTrue(video.isFinishing());
        shadowOf(web).receiveResult(request, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        settle();
    }

    @Test
    public void finishedVideoReturnsThePageToItsReturnPathAndLetsGoOfThePlayer() throws Exception {
        VideoActivity video = play(true, "https://media.example/lesson.mp4", "");
        // Fires the completion listener as if the video had played to its end.
        shadowOf(player(video)).invokeCompletionListener();
        returnResult(video);
        assertEquals(BACK, shadowOf(web.webView).getLastLoadedUrl());
        // Taking the activity through pause, stop and destroy must release the player, which
        // leaves its shadow in the END state.
        videoController.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(video)).getState());
    }

    @Test
    public void aVideoPausedBeforeItsSurfaceExistsLetsTheScreenSleep() throws Exception {
        // Built and paused with no surface callbacks fired, so the player never got a surface; the
        // wake lock must not be held afterwards.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("VideoPath", "https://media.example/lesson.mp4")).setup().pause().get();
        assertFalse(video.wakeLock.isHeld());
    }

    /** As on a device, a player in the error state throws when it is told to stop. */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        @Implementation
        protected void _stop() {
            // With this shadow installed, any stop() that VideoActivity makes after a playback
            // error turns into an exception that fails the test.
            if (getState() == State.ERROR) {
                throw new IllegalStateException("stop called in state ERROR");
            }
            super._stop();
        }
    }

    @Test
    @Config(shadows = DevicePlayer.class)
    public void aFailingVideoTriesTheAlternateOnceThenGivesUp() throws Exception {
        // The first error switches the data source to the alternate path and keeps the activity
        // open. A second error ends it with no vidReturnPath, so the web screen stays on its own
        // page.
        VideoActivity video = play(false, "https://media.example/lesson.mp4", "https://backup.example/lesson.mp4");
        shadowOf(player(video)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        settle();
        assertEquals(DataSource.toDataSource("https://backup.example/lesson.mp4"), shadowOf(player(video)).getDataSource());
        assertFalse(video.isFinishing());
        shadowOf(player(video)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        returnResult(video);
        assertNull(shadowOf(video).getResultIntent().getStringExtra("vidReturnPath"));
        assertEquals("https://www.examplelearn.example/classroom/", shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void aVideoThatCannotBeOpenedTriesTheAlternateThenReturns() throws Exception {
        DataSource missing = DataSource.toDataSource("/sdcard/lessons/missing.mp4");
        // addException makes setDataSource on that path throw, as opening a missing file would;
        // the player must then move on to the backup and play it.
        ShadowMediaPlayer.addException(missing, new IOException("No such file"));
        DataSource backup = DataSource.toDataSource("https://backup.example/lesson.mp4");
        ShadowMediaPlayer.addMediaInfo(backup, new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoActivity video = start(false, "/sdcard/lessons/missing.mp4", "https://backup.example/lesson.mp4");
        assertEquals(backup, shadowOf(player(video)).getDataSource());
        assertTrue(player(video).isPlaying());

        // Second round: both the main and the alternate paths fail to open, so VideoActivity
        // finishes and the page is left on its own URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/lessons/missing2.mp4"), new IOException("No such file"));
        video = start(false, "/sdcard/lessons/missing.mp4", "/sdcard/lessons/missing2.mp4");
        returnResult(video);
        assertEquals("https://www.examplelearn.example/classroom/", shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void thePageSeeksOnlyWithVideoControlsAndPausesAndResumes() throws Exception {
        VideoActivity locked = play(false, "https://media.example/a.mp4", "");
        // With controls off, a seek from the page is ignored and the position stays 0, but pause
        // and resume still work.
        bridge.tabletVideoSeekTo(30000);
        settle();
        assertEquals(0, locked.getCurrentPosition());
        bridge.tabletVideoPause();
        settle();
        assertFalse(locked.isPlaying());
        bridge.tabletVideoResume();
        settle();
        assertTrue(locked.isPlaying());

        VideoActivity free = play(true, "https://media.example/b.mp4", "");
        bridge.tabletVideoSeekTo(30000);
        settle();
        assertEquals(30000, free.getCurrentPosition());
        // checkCookiePos moves ahead to 45000, but the later smaller value 10000 leaves the
        // position at 45000, so it only ever seeks forward.
        bridge.checkCookiePos(45000);
        settle();
        assertEquals(45000, free.getCurrentPosition());
        bridge.checkCookiePos(10000);
        settle();
        assertEquals(45000, free.getCurrentPosition());
    }

    @Test
    public void subtitlesFromTheServerShowAtTheirTimeWithCcOnOnly() throws Exception {
        // Two SRT cues: "Hello class" from 1 s to 4 s and "Second line" from 5 s to 7 s, so the
        // 2000 ms position used below falls in the first.
        final byte[] srt = ("1\n00:00:01,000 --> 00:00:04,000\nHello class\n\n"
                + "2\n00:00:05,000 --> 00:00:07,000\nSecond line\n").getBytes("UTF-8");
        // Port 0 lets the OS choose a free loopback port. Only /media/lesson.srt is served, so the
        // CC button appearing shows that the player fetched the subtitle file named after the .mp4
        // path.
        HttpServer media = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media.createContext("/media/lesson.srt", exchange -> {
            exchange.sendResponseHeaders(200, srt.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(srt);
            }
        });
        media.start();
        try {
            VideoActivity video = play(true, "http://127.0.0.1:" + media.getAddress().getPort() + "/media/lesson.mp4", "");
            View cc = video.mcontroller.ccButton;
            // The subtitle download runs in real time, so the test polls up to 100 times at 50 ms
            // each (5 s in all) for the CC button to appear.
            for (int i = 0; i < 100 && cc.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(50);
                settle();
            }
            assertEquals(View.VISIBLE, cc.getVisibility());

            SubtitleView subs = video.findViewById(R.id.subs_box);
            // At 2000 ms the first cue is due, yet with CC off the box stays hidden; idling 300 ms
            // of looper time lets timed updates posted to the main looper run.
            shadowOf(player(video)).setCurrentPosition(2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(View.GONE, subs.getVisibility());

            // Turning CC on shows the cue for the current position, and the next click hides the
            // box again.
            cc.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(View.VISIBLE, subs.getVisibility());
            assertEquals("Hello class", subs.getText().toString());

            cc.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals(View.GONE, subs.getVisibility());
        } finally {
            // stop(0) closes the server at once, even when an assertion above has failed.
            media.stop(0);
        }
    }
}
