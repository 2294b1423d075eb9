// Stand-in for libVLC for Android (see README): the player, handed on to a vlcj media player.
// vlcj reports on its own thread; each event is posted to the main looper, as libVLC does.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.List;

import org.videolan.libvlc.util.VLCVideoLayout;

import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final uk.co.caprica.vlcj.player.base.MediaPlayer player;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile EventListener listener;
    private SurfaceView surface;
    // The dummy audio output reads back 0: the volume given is kept here.
    private int volume = 100;

    public MediaPlayer(LibVLC libVlc) {
        player = libVlc.factory.mediaPlayers().newMediaPlayer();
        // Only playing, paused, finished and error are forwarded, so listeners never get the
        // buffering, time, position or stopped events that libVLC for Android sends.
        player.events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
            @Override
            public void playing(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                post(Event.Playing);
            }

            @Override
            public void paused(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                post(Event.Paused);
            }

            @Override
            public void finished(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                post(Event.EndReached);
            }

            @Override
            public void error(uk.co.caprica.vlcj.player.base.MediaPlayer mp) {
                post(Event.EncounteredError);
            }
        });
    }

    private void post(int type) {
        EventListener target = listener;
        if (target != null) main.post(() -> target.onEvent(new Event(type)));
    }

    /** Puts the render surface in the layout; vlcj draws into a dummy output, so it stays blank. */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        // The display manager, subtitle and texture view arguments are ignored here, whereas
        // libVLC for Android uses them to set up its video output.
        surface = new SurfaceView(layout.getContext());
        layout.addView(surface);
    }

    public void detachViews() {
        if (surface != null && surface.getParent() != null) ((ViewGroup) surface.getParent()).removeView(surface);
        surface = null;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        player.media().prepare(media.mrl, media.options.toArray(new String[0]));
    }

    public void play() {
        player.controls().play();
    }

    public void pause() {
        player.controls().setPause(true);
    }

    public void stop() {
        player.controls().stop();
    }

    public boolean isPlaying() {
        return player.status().isPlaying();
    }

    public void setTime(long time) {
        player.controls().setTime(time);
    }

    public long getTime() {
        return player.status().time();
    }

    public long getLength() {
        return player.status().length();
    }

    public void setRate(float rate) {
        player.controls().setRate(rate);
    }

    public float getRate() {
        return player.status().rate();
    }

    public void setVolume(int volume) {
        this.volume = volume;
        player.audio().setVolume(volume);
    }

    public int getVolume() {
        return volume;
    }

    public TrackDescription[] getAudioTracks() {
        return tracks(player.audio().trackDescriptions());
    }

    public int getAudioTrack() {
        return player.audio().track();
    }

    public void setAudioTrack(int index) {
        player.audio().setTrack(index);
    }

    public TrackDescription[] getSpuTracks() {
        return tracks(player.subpictures().trackDescriptions());
    }

    public int getSpuTrack() {
        return player.subpictures().track();
    }

    public void setSpuTrack(int index) {
        player.subpictures().setTrack(index);
    }

    public int getVideoTrack() {
        return player.video().track();
    }

    public void setVideoTrack(int index) {
        player.video().setTrack(index);
    }

    public void release() {
        player.release();
    }

    private static TrackDescription[] tracks(List<uk.co.caprica.vlcj.player.base.TrackDescription> list) {
        return list.stream().map(t -> new TrackDescription(t.id(), t.description())).toArray(TrackDescription[]::new);
    }
}
