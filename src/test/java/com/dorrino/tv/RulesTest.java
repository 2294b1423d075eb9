/*
 * Plain JUnit tests with no Android runtime: they call EventGate, FailureClassifier, Redact and
 * KceDevicePlugin.label directly with fixed values and check what comes back.
 */
package com.dorrino.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pure rules the plugins rest on. */
public class RulesTest {

    @Test
    public void eventGateFiltersGenerationsAndKeepsTheBackgroundLockApart() {
        EventGate gate = new EventGate();
        gate.loaded(5);
        assertTrue(gate.isCurrent(5));
        assertFalse(gate.isCurrent(4));
        // background() does not block the next load: gen 6 becomes current but must stay paused.
        // stopped() drops the current gen without lifting the lock, and only foreground() lifts
        // it.
        gate.background();
        gate.loaded(6);
        assertTrue(gate.mustStayPaused());
        assertTrue(gate.isCurrent(6));
        gate.stopped();
        assertFalse(gate.isCurrent(6));
        assertTrue(gate.mustStayPaused());
        gate.foreground();
        assertFalse(gate.mustStayPaused());
    }

    @Test
    public void failureClassifierSortsStatusesAndFindsTheFirstInText() {
        // 401, 403, 429 and 458 count as REFUSED, 404 and 0 as NETWORK, and -1, the value
        // httpStatusIn gives when it finds no status, as UNKNOWN.
        for (int refused : new int[] {401, 403, 429, 458}) assertEquals("REFUSED", FailureClassifier.fromHttpStatus(refused));
        assertEquals("NETWORK", FailureClassifier.fromHttpStatus(404));
        assertEquals("NETWORK", FailureClassifier.fromHttpStatus(0));
        assertEquals("UNKNOWN", FailureClassifier.fromHttpStatus(-1));
        // httpStatusIn takes the first status after "http" in any letter case, with or without a
        // space, so 503 wins over the later 403. No match or null gives -1.
        assertEquals(503, FailureClassifier.httpStatusIn("http 503 then HTTP 403"));
        assertEquals(403, FailureClassifier.httpStatusIn("Http403 Forbidden"));
        assertEquals(-1, FailureClassifier.httpStatusIn("connection reset"));
        assertEquals(-1, FailureClassifier.httpStatusIn(null));
        assertEquals("REFUSED", FailureClassifier.fromHttpStatus(FailureClassifier.httpStatusIn("HTTP 458")));
    }

    @Test
    public void redactMasksUrlsOnly() {
        String text = Redact.text("échec https://cdn.example/live.m3u8?token=s3cret ici");
        assertFalse(text.contains("s3cret"));
        assertFalse(text.contains("cdn.example"));
        assertTrue(text.startsWith("échec ") && text.endsWith(" ici"));
        assertEquals("échec de lecture (génération 3)", Redact.text("échec de lecture (génération 3)"));
    }

    @Test
    public void labelJoinsBrandAndModelWithoutRepeat() {
        assertEquals("Samsung Galaxy", KceDevicePlugin.label("samsung", "Samsung Galaxy"));
        assertEquals("Google Pixel 7", KceDevicePlugin.label("google", " Pixel 7 "));
        assertEquals("X", KceDevicePlugin.label(null, "X"));
        assertEquals("Acme", KceDevicePlugin.label("acme", null));
    }
}
