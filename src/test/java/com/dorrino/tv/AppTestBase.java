package com.dorrino.tv;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and records every event the plugins send to the UI. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    ActivityController<MainActivity> app;
    MainActivity activity;
    /** Each event as "Plugin.event" followed by its data. */
    final List<String> events = new ArrayList<>();

    @Before
    public void startApp() {
        AndroidKeyStoreProvider.install();
        startActivity();
    }

    void startActivity() {
        app = WebUiExample.start(events::add);
        activity = app.get();
    }

    @After
    public void closeApp() {
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) app.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) app.stop();
        if (state != Lifecycle.State.DESTROYED) app.destroy();
    }

    /** The call, with its options as JSON; the returned call holds what it resolved or rejected. */
    PluginCall call(String pluginMethod, String options) {
        String[] name = pluginMethod.split("\\.");
        try {
            return activity.call(name[0], name[1], new JSObject(options));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** What the call resolved; fails when it was rejected. */
    JSObject resolved(String pluginMethod, String options) {
        PluginCall call = call(pluginMethod, options);
        assertNull(call.getRejected());
        return call.getResolved();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until an event contains the text, for five seconds at most. */
    void awaitEvent(String text) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            if (events.stream().anyMatch(e -> e.contains(text))) return;
            Thread.sleep(20);
        }
        fail("no event with " + text + " in " + events);
    }
}
