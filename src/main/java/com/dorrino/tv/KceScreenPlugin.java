/*
 * Hides or shows the system status and navigation bars through the window's insets controller, and
 * remembers the last requested state so the UI can query it. setFullScreen changes the window and
 * records the flag on the UI thread, while isFullScreen only reads that flag.
 */
package com.dorrino.tv;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Plein écran : masque ou réaffiche les barres de statut + navigation.
@CapacitorPlugin(name = "KceScreen")
public class KceScreenPlugin extends Plugin {

    /**
     * Written only by setFullScreen, so a swipe that briefly reveals the bars leaves it true.
     */
    private boolean fullscreen = false;

    @PluginMethod
    public void setFullScreen(final PluginCall call) {
        // A missing "on" defaults to false, so a bare call leaves fullscreen.
        boolean on = call.getBoolean("on", false);
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            if (on) {
                // A swipe shows the bars only temporarily; they hide again on their own.
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars());
            }
            fullscreen = on;
            call.resolve();
        });
    }

    @PluginMethod
    public void isFullScreen(PluginCall call) {
        JSObject res = new JSObject();
        res.put("on", fullscreen);
        call.resolve(res);
    }

}
