/*
 * Plays a real MKV file through KcePlayer and checks the LibVLC MediaPlayer it holds, read by
 * reflection, together with the events, the keep-screen-on flag and the video layout. Playback
 * advances on its own, so tests wait for events or poll the position with real sleeps. Delayed
 * main-thread work is moved forward on the Robolectric looper clock instead.
 */
package com.dorrino.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** KcePlayer on a 2 s media with two audio tracks (fre, eng) and a subtitle track. */
public class PlayerPluginTest extends AppTestBase {

    /**
     * The path is resolved against the working directory, so the tests must run from the module
     * root.
     */
    private static final String MEDIA = new File("src/test/resources/sample.mkv").getAbsolutePath();

    private MediaPlayer player() {
        return ReflectionHelpers.getField(activity.getPlugin("KcePlayer"), "mediaPlayer");
    }

    private void load(String options) {
        // Options are spliced into the JSON text, so callers pass members without braces: "gen":1
        // gives {"url":"…","gen":1}.
        resolved("KcePlayer.load", "{\"url\":\"" + MEDIA + "\"," + options + "}");
    }

    /** Loads with gen 1 and pauses once playing, so that the media doesn't end during the test. */
    private void loadPaused() throws InterruptedException {
        load("\"gen\":1");
        awaitEvent("\"type\":\"playing\"");
        resolved("KcePlayer.pause", "{}");
        awaitEvent("\"type\":\"paused\"");
    }

    private boolean keepScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, because the position stays 0 until the
     * player reports a time; 0 means none was seen.
     */
    private long timeOnceKnown() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            long time = resolved("KcePlayer.position", "{}").optLong("timeMs");
            if (time > 0) return time;
            Thread.sleep(20);
        }
        return 0;
    }

    private void idleFor(long ms) {
        // Advances the looper's fake clock and runs the main-thread tasks due within that span,
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loadPlaysThenEndsWithItsGeneration() throws Exception {
        load("\"gen\":7");
        awaitEvent("KcePlayer.event {\"gen\":7,\"type\":\"playing\"}");
        // The screen is kept on while playing, and the ended event comes with the flag cleared.
        assertTrue(keepScreenOn());
        awaitEvent("KcePlayer.event {\"gen\":7,\"type\":\"ended\"}");
        assertFalse(keepScreenOn());
    }

    @Test
    public void loadAppliesStartAudioLanguageAndSubtitlesOff() throws Exception {
        load("\"gen\":1,\"startMs\":1000,\"audioLang\":\"eng\",\"subtitles\":false");
        awaitEvent("\"type\":\"playing\"");
        assertTrue(timeOnceKnown() >= 1000);
        assertEquals(2, player().getAudioTrack());
        // -1 is LibVLC's id for no track, so subtitles are off.
        assertEquals(-1, player().getSpuTrack());
    }

    @Test
    public void loadErrorOrRefusal() throws Exception {
        resolved("KcePlayer.load", "{\"url\":\"/nonexistent/missing.mkv\",\"gen\":4}");
        // load resolves even for a missing file, and the failure arrives later as an error event.
        // The text lacks a closing brace so that further members may follow.
        awaitEvent("KcePlayer.event {\"gen\":4,\"type\":\"error\",\"failure\":\"UNKNOWN\"");
        assertFalse(keepScreenOn());
        // url and gen are both required, and a missing one rejects at once with the same text.
        assertEquals("load : url et gen requis", call("KcePlayer.load", "{\"url\":\"" + MEDIA + "\"}").getRejected());
        assertEquals("load : url et gen requis", call("KcePlayer.load", "{\"gen\":5}").getRejected());
    }

    @Test
    public void pauseSeekPlayThenStopDisarms() throws Exception {
        loadPaused();
        assertFalse(keepScreenOn());
        resolved("KcePlayer.seek", "{\"ms\":1500}");
        assertTrue(timeOnceKnown() >= 1500);
        // Cleared so that the next wait can only match a playing event sent after this play call.
        events.clear();
        resolved("KcePlayer.play", "{}");
        awaitEvent("KcePlayer.event {\"gen\":1,\"type\":\"playing\"}");
        resolved("KcePlayer.stop", "{}");
        assertFalse(keepScreenOn());
        events.clear();
        resolved("KcePlayer.play", "{}");
        // After stop, play must start nothing: a real second of waiting followed by a looper run
        // must leave no event.
        Thread.sleep(1000);
        idle();
        assertEquals("[]", events.toString());
    }

    @Test
    public void volumeFromClampedRoundedRatio() {
        resolved("KcePlayer.setVolume", "{\"volume\":0.456}");
        // The ratio becomes a 0–100 volume: 0.456 × 100 = 45.6 rounds to 46, 1.5 is clamped to 100
        // and -0.2 to 0.
        assertEquals(46, player().getVolume());
        resolved("KcePlayer.setVolume", "{\"volume\":1.5}");
        assertEquals(100, player().getVolume());
        resolved("KcePlayer.setVolume", "{\"volume\":-0.2}");
        assertEquals(0, player().getVolume());
    }

    @Test
    public void rateBoundedAndVideoRestoredAfterSlowingFromAboveTwo() throws Exception {
        loadPaused();
        int videoTrack = player().getVideoTrack();
        assertTrue(videoTrack >= 0);
        resolved("KcePlayer.setRate", "{\"rate\":20}");
        // Rates are bounded to [0.25, 12]: 20 gives 12 and 0.1 gives 0.25.
        assertEquals(12f, player().getRate(), 0.001f);
        resolved("KcePlayer.setRate", "{\"rate\":0.1}");
        assertEquals(0.25f, player().getRate(), 0.001f);
        // Slowing from above 2 turns the video track off and restores it 150 ms later: at 149 ms
        // of looper time it is still off, and one more millisecond brings it back.
        assertEquals(-1, player().getVideoTrack());
        idleFor(149);
        assertEquals(-1, player().getVideoTrack());
        idleFor(1);
        assertEquals(videoTrack, player().getVideoTrack());
        resolved("KcePlayer.setRate", "{\"rate\":2}");
        // Going from exactly 2 down to 1 leaves the video track as it is.
        resolved("KcePlayer.setRate", "{\"rate\":1}");
        assertEquals(videoTrack, player().getVideoTrack());
    }

    @Test
    public void tracksListedAndChosen() throws Exception {
        loadPaused();
        JSONArray tracks = resolved("KcePlayer.tracks", "{}").getJSONArray("tracks");
        // The list holds the two audio tracks and then the subtitle, with the first audio track
        // selected at the start.
        assertEquals(3, tracks.length());
        assertEquals("audio", tracks.getJSONObject(0).getString("type"));
        assertTrue(tracks.getJSONObject(0).getBoolean("selected"));
        assertEquals("sub", tracks.getJSONObject(2).getString("type"));
        int english = tracks.getJSONObject(1).getInt("id");
        int subtitle = tracks.getJSONObject(2).getInt("id");
        resolved("KcePlayer.setAudioTrack", "{\"id\":" + english + "}");
        resolved("KcePlayer.setSubtitleTrack", "{\"id\":" + subtitle + "}");
        tracks = resolved("KcePlayer.tracks", "{}").getJSONArray("tracks");
        assertFalse(tracks.getJSONObject(0).getBoolean("selected"));
        assertTrue(tracks.getJSONObject(1).getBoolean("selected"));
        assertTrue(tracks.getJSONObject(2).getBoolean("selected"));
        resolved("KcePlayer.setSubtitleTrack", "{}");
        assertEquals(-1, player().getSpuTrack());
    }

    @Test
    public void positionAndDuration() throws Exception {
        load("\"gen\":1");
        awaitEvent("\"type\":\"playing\"");
        assertTrue(timeOnceKnown() > 0);
        JSObject position = resolved("KcePlayer.position", "{}");
        assertEquals(2000, position.getLong("durationMs"), 100);
    }

    @Test
    public void videoRectFullscreenRectHidden() {
        View layout = activity.getVideoLayout();
        resolved("KcePlayer.setVideoRect", "{\"mode\":\"rect\",\"x\":10,\"y\":20,\"w\":300,\"h\":200}");
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        assertEquals("10 20 300 200", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
        resolved("KcePlayer.setVideoRect", "{\"mode\":\"hidden\"}");
        assertEquals(View.INVISIBLE, layout.getVisibility());
        resolved("KcePlayer.setVideoRect", "{\"mode\":\"rect\",\"x\":10,\"y\":20,\"w\":0,\"h\":200}");
        assertEquals(View.VISIBLE, layout.getVisibility());
        // A zero width is not taken as a rect: the layout returns to margins 0 with MATCH_PARENT
        // (-1) size and becomes visible again.
        assertEquals("0 0 -1 -1", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
    }

    @Test
    public void backgroundLockAndVideoViewFollowTheActivity() throws Exception {
        ViewGroup layout = activity.getVideoLayout();
        // Paused before load, so the new media must stay paused: the first event is paused, and
        // play changes nothing until resume.
        app.pause();
        load("\"gen\":3");
        awaitEvent("KcePlayer.event {\"gen\":3,\"type\":\"paused\"}");
        assertFalse(events.toString().contains("playing"));
        resolved("KcePlayer.play", "{}");
        Thread.sleep(500);
        assertFalse(player().isPlaying());
        // The video layout keeps its child while only paused, loses it on stop and gets it back on
        // start.
        assertEquals(1, layout.getChildCount());
        app.stop();
        assertEquals(0, layout.getChildCount());
        app.start();
        assertEquals(1, layout.getChildCount());
        app.resume();
        resolved("KcePlayer.play", "{}");
        awaitEvent("KcePlayer.event {\"gen\":3,\"type\":\"playing\"}");
    }
}
