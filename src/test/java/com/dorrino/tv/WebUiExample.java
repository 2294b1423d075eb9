/*
 * Serves two roles: a helper that starts MainActivity with listeners for every plugin event, and a
 * script runner that reads the file named by the script property one command per line. The runner
 * prints each call's answer and each event. The first word picks back, key, a lifecycle step, wait
 * or Plugin.method, and the rest of the line is its argument.
 */
package com.dorrino.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidkeystore.AndroidKeyStoreProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the web UI's part from a script (see README):
 * mvn -q test -Dtest=WebUiExample -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class WebUiExample {

    /** Every event the plugins send, as "Plugin.event". */
    private static final String[] EVENTS = {"KceLifecycle.back", "KceLifecycle.remoteKey", "KceLifecycle.appState", "KcePlayer.event"};

    /** Starts MainActivity as Android does; each plugin event goes to onEvent as "Plugin.event data". */
    static ActivityController<MainActivity> start(Consumer<String> onEvent) {
        // setup() takes the activity through create, start and resume, so the plugins are loaded
        // before any listener or call.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        for (String event : EVENTS) {
            String[] name = event.split("\\.");
            // The captured event name makes each message read like "KcePlayer.event {...}", the
            // text AppTestBase.awaitEvent searches.
            app.get().addListener(name[0], name[1], data -> onEvent.accept(event + " " + data));
        }
        return app;
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        ActivityController<MainActivity> app = start(event -> System.out.println("  event " + event));
        MainActivity activity = app.get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] words = line.trim().split("\\s+", 2);
            // Blank lines and lines starting with # are skipped; splitting an empty line yields
            // one empty word.
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "back": press(activity, KeyEvent.KEYCODE_BACK); break;
                case "key": press(activity, KeyEvent.keyCodeFromString(words[1])); break;
                case "pause": app.pause(); break;
                case "resume": app.resume(); break;
                case "stop": app.stop(); break;
                case "start": app.start(); break;
                case "destroy": app.destroy(); break;
                case "wait":
                    // wait N sleeps in real 10 ms steps and moves the looper clock by the same
                    // amount, so both the player and delayed main-thread tasks advance for N ms.
                    for (long end = SystemClock.uptimeMillis() + Long.parseLong(words[1]); SystemClock.uptimeMillis() < end; ) {
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    }
                    break;
                default:
                    String[] target = words[0].split("\\.");
                    // Any other first word is Plugin.method, with the rest of the line as its JSON
                    // options, or {} when there is none.
                    PluginCall call = activity.call(target[0], target[1], new JSObject(words.length > 1 ? words[1] : "{}"));
                    System.out.println(call.getRejected() != null ? "  rejected " + call.getRejected() : "  resolved " + call.getResolved());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void press(MainActivity activity, int keyCode) {
        // A down event then an up event, as a real key press gives; onKeyDown sees the down event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
