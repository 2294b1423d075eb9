/*
 * Hosts the app: it registers the five plugins, lets the bridge start, then puts a full-size VLC
 * video layout under the content views. Remote or keyboard keys other than Back go to KceLifecycle
 * by name before the normal key handling runs.
 */
package com.dorrino.tv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getcapacitor.BridgeActivity;

import org.videolan.libvlc.util.VLCVideoLayout;

// Activité de lancement : enregistre les plugins et tient la vue vidéo, derrière le contenu.
public class MainActivity extends BridgeActivity {

    private VLCVideoLayout videoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration must come before super.onCreate, because the bridge creates and loads the
        // registered plugins there.
        registerPlugin(KcePlayerPlugin.class);
        registerPlugin(KceDevicePlugin.class);
        registerPlugin(KceLifecyclePlugin.class);
        registerPlugin(KceScreenPlugin.class);
        registerPlugin(KceSecurePlugin.class);
        super.onCreate(savedInstanceState);
        videoLayout = new VLCVideoLayout(this);
        ViewGroup content = findViewById(android.R.id.content);
        // Index 0 places the video behind every view already in the content frame, so the UI stays
        // drawn above it.
        content.addView(videoLayout, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    VLCVideoLayout getVideoLayout() {
        return videoLayout;
    }

    // Touche télécommande/clavier non traitée : relayée à l'UI ; « Retour » passe par KceLifecycle.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            ((KceLifecyclePlugin) getPlugin("KceLifecycle")).emitRemoteKey(KeyEvent.keyCodeToString(keyCode));
        }
        return super.onKeyDown(keyCode, event);
    }
}
