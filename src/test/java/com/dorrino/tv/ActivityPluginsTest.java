/*
 * Each test calls the plugins through AppTestBase's call and resolved helpers, or presses keys
 * with WebUiExample.press. It then checks the resolved data, the rejection text, the intent the
 * activity started or the events recorded for the UI. Robolectric shadows set the build fields, UI
 * mode, system features and activity resolution before the calls.
 */
package com.dorrino.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.WindowInsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** KceDevice, KceLifecycle and KceScreen as MainActivity loads them. */
public class ActivityPluginsTest extends AppTestBase {

    @Test
    public void modelGivesBrandAndModelWithoutRepeat() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("Samsung Galaxy Tab");
        // Manufacturer "samsung" already starts the model when case is ignored, so the expected
        // label is the model alone.
        assertEquals("Samsung Galaxy Tab", resolved("KceDevice.model", "{}").optString("model"));
    }

    @Test
    public void isTvFromLeanbackOrTelevisionUiMode() {
        // The default test device has neither Leanback nor the television mode, so the first
        // answer is false. The mode is set back to normal before Leanback is switched on, so the
        // last check proves that the feature alone is enough.
        assertFalse(resolved("KceDevice.isTv", "{}").optBoolean("tv"));
        shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(resolved("KceDevice.isTv", "{}").optBoolean("tv"));
        shadowOf(activity.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(resolved("KceDevice.isTv", "{}").optBoolean("tv"));
    }

    @Test
    public void openUrlOpensAllowedLinksOnly() {
        for (String url : new String[] {"https://example.org/aide", "tel:+33100000000", "mailto:?subject=KCE"}) {
            resolved("KceDevice.openUrl", "{\"url\":\"" + url + "\"}");
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
        // Refused are plain http, an upper-case scheme, javascript and file links, and a mailto
        // that carries an address; an empty options object is refused as well.
        for (String url : new String[] {"http://example.org", "HTTPS://example.org", "javascript:alert(1)", "file:///etc/hosts", "mailto:a@b.c?subject=x"}) {
            assertEquals("Lien refusé", call("KceDevice.openUrl", "{\"url\":\"" + url + "\"}").getRejected());
        }
        assertEquals("Lien refusé", call("KceDevice.openUrl", "{}").getRejected());
        // Each accepted link above popped its own intent, so any intent left here would come from
        // a refused link.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openUrlRefusedWhenNoAppCanOpenIt() {
        // With activity checking on, Robolectric resolves no app for the VIEW intent, and the
        // plugin must reject rather than start it.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("Aucune application pour ouvrir ce lien", call("KceDevice.openUrl", "{\"url\":\"https://example.org\"}").getRejected());
    }

    @Test
    public void shareSendsTextThroughTheChooser() {
        resolved("KceDevice.share", "{\"text\":\"Regarde ça\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as EXTRA_INTENT, and its subject is fixed by
        // the plugin.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Regarde ça", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("KCE TV", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Texte requis", call("KceDevice.share", "{\"text\":\"\"}").getRejected());
        assertEquals("Texte requis", call("KceDevice.share", "{}").getRejected());
    }

    @Test
    public void backKeyReachesTheUiAsBackOnly() throws Exception {
        WebUiExample.press(activity, KeyEvent.KEYCODE_BACK);
        awaitEvent("KceLifecycle.back {}");
        // A single event proves that Back is not also relayed as a remoteKey, and Back must not
        // finish the activity.
        assertEquals(1, events.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitResolvesThenFinishes() {
        assertNotNull(resolved("KceLifecycle.exit", "{}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appStateFollowsPauseAndResume() throws Exception {
        // appState events are driven by the activity's own pause and resume, not by a plugin call.
        app.pause();
        awaitEvent("KceLifecycle.appState {\"state\":\"background\"}");
        app.resume();
        awaitEvent("KceLifecycle.appState {\"state\":\"foreground\"}");
    }

    @Test
    public void remoteKeyReachesTheUi() throws Exception {
        WebUiExample.press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        awaitEvent("KceLifecycle.remoteKey {\"key\":\"" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) + "\"}");
    }

    @Test
    public void fullScreenHidesAndShowsTheSystemBars() {
        resolved("KceScreen.setFullScreen", "{\"on\":true}");
        // Runs queued main-thread work before the full-screen state and the insets are read.
        idle();
        assertTrue(resolved("KceScreen.isFullScreen", "{}").optBoolean("on"));
        assertFalse(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        // Options without "on" turn full screen off.
        resolved("KceScreen.setFullScreen", "{}");
        idle();
        assertFalse(resolved("KceScreen.isFullScreen", "{}").optBoolean("on"));
        assertTrue(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
    }
}
