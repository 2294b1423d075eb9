package com.dorrino.tv;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KceLifecycle")
public class KceLifecyclePlugin extends Plugin {

    @Override
    public void load() {
        // Bouton « Retour » matériel/télécommande : intercepté et relayé à l'UI (« back »),
        // qui décide elle-même de la navigation ou de la fermeture.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                KceLifecyclePlugin.this.notifyListeners("back", new JSObject());
            }
        });
    }

    @PluginMethod
    public void exit(PluginCall call) {
        call.resolve();
        // Fermeture différée (ui thread) : resolve() doit d'abord atteindre le bridge JS.
        getActivity().runOnUiThread(() -> getActivity().finish());
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // appState carries "background" on pause and "foreground" on resume. Stop and start send
        // nothing.
        notifyState("background");
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        notifyState("foreground");
    }

    /** Relaie une touche télécommande/clavier vers l'UI. */
    void emitRemoteKey(String key) {
        JSObject data = new JSObject();
        data.put("key", key);
        notifyListeners("remoteKey", data);
    }

    private void notifyState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("appState", data);
    }
}
