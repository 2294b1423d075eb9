package com.dorrino.tv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

// Lecteur VLC (libVLC) : décodage matériel, sous-titres, choix de piste audio/sous-titre,
// vitesse de lecture et placement de la vidéo. La lecture est mise en pause en arrière-plan.
@CapacitorPlugin(name = "KcePlayer")
public class KcePlayerPlugin extends Plugin {

    private static final String TAG = "KcePlayer";

    private LibVLC libVlc;
    private MediaPlayer mediaPlayer;
    private boolean viewsAttached = false;
    // Génération courante, rattachée à chaque chargement par l'UI et renvoyée telle quelle dans
    // les émissions. Accédée côté UI thread uniquement.
    private int gen = 0;
    // Réglage global « Sous-titres » : si vrai, aucun sous-titre ne s'affiche en lecture.
    private boolean hideSubtitles = false;
    private boolean hasMedia = false; // un média a-t-il déjà été chargé ?
    // Filtre de génération et verrou de fond (jamais de lecture en arrière-plan).
    private final EventGate gate = new EventGate();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable pendingVideoTrack; // remontée de piste vidéo après changement de vitesse (annulée au load/stop/destroy)

    @Override
    public void load() {
        ArrayList<String> args = new ArrayList<>();
        // Network cache in milliseconds: 1500 gives 1.5 s of buffering.
        args.add("--network-caching=1500");
        args.add("--no-stats");
        // -1 silences libVLC log output.
        args.add("--verbose=-1");
        libVlc = new LibVLC(getContext(), args);
        mediaPlayer = new MediaPlayer(libVlc);
    }

    // Branche la vue vidéo au MediaPlayer (requis pour la surface de rendu).
    private void attachViewsIfNeeded() {
        if (viewsAttached) return;
        // The cast requires the host activity to be MainActivity.
        VLCVideoLayout layout = ((MainActivity) getActivity()).getVideoLayout();
        // Attached once. The flag is cleared only in handleOnStop, so successive loads reuse the
        // same surface.
        mediaPlayer.attachViews(layout, null, false, false);
        viewsAttached = true;
    }

    // Émet un évènement vers l'UI. Les transitions (playing/paused/error/ended) pilotent aussi le
    // keep-screen-on.
    private void onVlcEvent(MediaPlayer.Event event, int eventGen) {
        // Filtre de génération : toute émission d'un média remplacé ou arrêté est ignorée.
        if (!gate.isCurrent(eventGen)) return;
        String type;
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                // Applied on every Playing event, so a resume also clears any subtitle track
                // chosen in between.
                if (hideSubtitles) mediaPlayer.setSpuTrack(-1); // réglage global : pas de sous-titres
                if (gate.mustStayPaused()) {                    // activité en arrière-plan
                    mediaPlayer.pause();
                    return;                                     // pas signalé « playing »
                }
                setKeepScreenOn(true);
                type = "playing";
                break;
            case MediaPlayer.Event.Paused:
                setKeepScreenOn(false); type = "paused"; break;
            case MediaPlayer.Event.EncounteredError:
                setKeepScreenOn(false); type = "error"; break;
            case MediaPlayer.Event.EndReached:
                setKeepScreenOn(false); type = "ended"; break;
            // Other VLC events, such as buffering or time changes, never reach the UI.
            default:
                return;
        }
        JSObject payload = new JSObject();
        payload.put("gen", eventGen); // renvoyée telle quelle
        payload.put("type", type);
        if ("error".equals(type)) {
            // VLC n'expose aucun code HTTP sur EncounteredError : motif UNKNOWN.
            payload.put("failure", "UNKNOWN");
            payload.put("detail", "VLC EncounteredError");
            Log.w(TAG, Redact.text("échec de lecture (génération " + eventGen + ")"));
        }
        notifyListeners("event", payload);
    }

    private void setKeepScreenOn(final boolean on) {
        // Window flags are changed on the UI thread, whichever thread raised the event.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    @PluginMethod
    public void load(final PluginCall call) {
        String url = call.getString("url");
        Integer generation = call.getInt("gen");
        // L'UI DOIT rattacher une génération à chaque chargement (les émissions s'y rapportent).
        if (url == null || generation == null) { call.reject("load : url et gen requis"); return; }
        Long startMs = call.getLong("startMs");
        Boolean audioOnly = call.getBoolean("audioOnly", false);
        String audioLang = call.getString("audioLang");
        // Réglage global « Sous-titres » : passé à chaque chargement ; off = sous-titres masqués au Playing.
        Boolean subs = call.getBoolean("subtitles", true);
        // subtitles defaults to true, so omitting it shows subtitles. This is set before the
        // UI-thread block runs.
        hideSubtitles = !subs;
        getActivity().runOnUiThread(() -> {
            gen = generation;
            cancelPendingVideoTrack(); // remontée de piste de la lecture précédente
            attachViewsIfNeeded();
            // Stopping while the old listener is still set makes the old media's final events
            // carry the old generation, which the gate drops once the new one is armed.
            mediaPlayer.stop();
            // Arme la nouvelle génération juste après stop().
            gate.loaded(generation);
            mediaPlayer.setEventListener(ev -> onVlcEvent(ev, generation)); // capture la gen courante
            Media media = new Media(libVlc, Uri.parse(url));
            media.setHWDecoderEnabled(true, false); // décodage matériel
            // start-time is in seconds: startMs 90500 gives :start-time=90.5. Zero or negative
            // starts from the beginning.
            if (startMs != null && startMs > 0) media.addOption(":start-time=" + (startMs / 1000.0));
            if (Boolean.TRUE.equals(audioOnly)) media.addOption(":no-video");
            if (audioLang != null && !audioLang.isEmpty()) media.addOption(":audio-language=" + audioLang);
            mediaPlayer.setMedia(media);
            // setMedia keeps its own reference, so this only drops the local one.
            media.release();
            hasMedia = true;
            mediaPlayer.play();
            // Resolves once playback is requested, not when it starts. The UI learns that from the
            // "playing" event.
            call.resolve();
        });
    }

    @PluginMethod
    public void play(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // In the background the request is ignored, but the call still resolves.
            if (!gate.mustStayPaused()) mediaPlayer.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void pause(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            mediaPlayer.pause();
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Désarme la génération : toute émission encore en vol est ignorée.
            gen++;
            gate.stopped();
            cancelPendingVideoTrack();
            mediaPlayer.stop();
            // Done here because, once the gate is disarmed, no Paused or EndReached event reaches
            // the keep-screen-on handling.
            setKeepScreenOn(false);
            call.resolve();
        });
    }

    @PluginMethod
    public void seek(final PluginCall call) {
        long ms = call.getLong("ms", 0L);
        getActivity().runOnUiThread(() -> {
            // ms defaults to 0, so a missing value seeks to the start.
            mediaPlayer.setTime(ms);
            call.resolve();
        });
    }

    // Volume du lecteur (pas le volume système) : ratio 0..1 converti en pourcentage VLC.
    @PluginMethod
    public void setVolume(final PluginCall call) {
        double ratio = call.getDouble("volume", 1.0);
        getActivity().runOnUiThread(() -> {
            // Clamped to [0, 1] then rounded: 0.456 gives 46, 1.5 gives 100 and -0.2 gives 0.
            int pct = (int) Math.round(Math.max(0d, Math.min(1d, ratio)) * 100d);
            mediaPlayer.setVolume(pct);
            call.resolve();
        });
    }

    // Annule une remontée de piste vidéo en attente.
    private void cancelPendingVideoTrack() {
        // Does nothing when no restore is pending.
        if (pendingVideoTrack != null) main.removeCallbacks(pendingVideoTrack);
        pendingVideoTrack = null;
    }

    // Vitesse de lecture bornée à [0.25, 12]. En redescendant depuis une vitesse > 2, la piste
    // vidéo est coupée puis rétablie après un court délai.
    @PluginMethod
    public void setRate(final PluginCall call) {
        double rateReq = call.getDouble("rate", 1.0);
        getActivity().runOnUiThread(() -> {
            float cur = mediaPlayer.getRate();
            // Example: 20 becomes 12 and 0.1 becomes 0.25.
            float rate = (float) Math.max(0.25, Math.min(12.0, rateReq));
            mediaPlayer.setRate(rate);
            int vt = mediaPlayer.getVideoTrack();
            // Only when slowing down from above 2x with a video track selected: 4 to 1 drops
            // video, 1.5 to 1 does not. A vt of -1 (no video) skips this.
            if (rate < cur && cur > 2.0f && vt >= 0) {
                mediaPlayer.setVideoTrack(-1);
                cancelPendingVideoTrack();
                // The runnable clears its own handle first, so a later cancel finds nothing to
                // remove.
                pendingVideoTrack = () -> { pendingVideoTrack = null; mediaPlayer.setVideoTrack(vt); };
                // load, stop and destroy cancel it, so the restore never reopens a track on other
                // media or on a released player.
                main.postDelayed(pendingVideoTrack, 150);
            }
            call.resolve();
        });
    }

    // Choix de la piste AUDIO interne. id = -1 / absent => désactivée.
    @PluginMethod
    public void setAudioTrack(final PluginCall call) {
        // -1 is VLC's "disabled" track id, so a missing id turns audio off.
        int id = call.getInt("id", -1);
        getActivity().runOnUiThread(() -> {
            mediaPlayer.setAudioTrack(id);
            call.resolve();
        });
    }

    // Choix de la piste SOUS-TITRES interne. id absent => désactivé.
    @PluginMethod
    public void setSubtitleTrack(final PluginCall call) {
        Integer id = call.getInt("id");
        getActivity().runOnUiThread(() -> {
            // An explicit id stays in effect only until the next Playing event when hideSubtitles
            // is set.
            mediaPlayer.setSpuTrack(id == null ? -1 : id);
            call.resolve();
        });
    }

    // Pistes audio/sous-titres internes disponibles, pour alimenter les listes de réglages.
    @PluginMethod
    public void tracks(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSArray list = new JSArray();
            addTracks(list, mediaPlayer.getAudioTracks(), "audio", mediaPlayer.getAudioTrack());
            addTracks(list, mediaPlayer.getSpuTracks(), "sub", mediaPlayer.getSpuTrack());
            JSObject res = new JSObject();
            res.put("tracks", list);
            call.resolve(res);
        });
    }

    // Ajoute des pistes VLC au tableau JS (l'id VLC est numérique, séparé entre audio et SPU).
    private static void addTracks(JSArray out, MediaPlayer.TrackDescription[] tds, String type, int selected) {
        if (tds == null) return;
        for (MediaPlayer.TrackDescription td : tds) {
            if (td.id < 0) continue; // -1 = « Désactivé »
            JSObject o = new JSObject();
            o.put("id", td.id);
            o.put("type", type);
            if (td.name != null) o.put("title", td.name);
            // Only the entry matching the current id of its type is marked selected.
            o.put("selected", td.id == selected);
            out.put(o);
        }
    }

    @PluginMethod
    public void position(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject res = new JSObject();
            // Negative values (no media, unknown length) are reported as 0.
            res.put("timeMs", Math.max(0L, mediaPlayer.getTime()));
            res.put("durationMs", Math.max(0L, mediaPlayer.getLength()));
            call.resolve(res);
        });
    }

    // Place/dimensionne la vidéo sans la redécoder :
    //  - mode "fullscreen" : la vidéo remplit tout l'écran ;
    //  - mode "rect"       : la vidéo tient dans le rectangle {x,y,w,h} en pixels ;
    //  - mode "hidden"     : vidéo masquée.
    @PluginMethod
    public void setVideoRect(final PluginCall call) {
        String mode = call.getString("mode", "fullscreen");
        int x = call.getInt("x", 0);
        int y = call.getInt("y", 0);
        int w = call.getInt("w", 0);
        int h = call.getInt("h", 0);
        getActivity().runOnUiThread(() -> {
            VLCVideoLayout layout = ((MainActivity) getActivity()).getVideoLayout();
            // The cast requires the layout's parent to supply MarginLayoutParams.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
            if ("hidden".equals(mode)) {
                // Size and margins stay as they were until a later "rect" or "fullscreen" call
                // overwrites them.
                layout.setVisibility(View.INVISIBLE);
                call.resolve();
                return;
            }
            layout.setVisibility(View.VISIBLE);
            // A rect with zero or negative width or height falls back to fullscreen.
            if ("rect".equals(mode) && w > 0 && h > 0) {
                lp.width = w; lp.height = h; lp.leftMargin = x; lp.topMargin = y;
            } else {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.leftMargin = 0; lp.topMargin = 0;
            }
            layout.setLayoutParams(lp);
            call.resolve();
        });
    }

    // Verrou de fond : en arrière-plan, la lecture est mise en pause et ne peut pas reprendre
    // tant que l'activité n'est pas revenue au premier plan.
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // The lock is set before pausing, so a Playing event arriving during onPause is paused by
        // onVlcEvent too.
        gate.background();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // This only lifts the lock. Playback does not resume by itself, and the UI must call
        // play().
        gate.foreground();
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        // Activité invisible : détache la vue vidéo (rattachée dans handleOnStart).
        if (mediaPlayer != null && viewsAttached) {
            mediaPlayer.detachViews();
            viewsAttached = false;
        }
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        // Retour visible : rattache la vue si un média a déjà été chargé.
        if (mediaPlayer != null && hasMedia) {
            attachViewsIfNeeded();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Cancelled first so the delayed track restore cannot touch the released player.
        cancelPendingVideoTrack();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.detachViews();
            // The player is released before the LibVLC instance it was built from.
            mediaPlayer.release();
        }
        if (libVlc != null) {
            libVlc.release();
        }
        super.handleOnDestroy();
    }
}
