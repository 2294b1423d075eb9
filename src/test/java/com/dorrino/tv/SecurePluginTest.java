/*
 * Checks KceSecure through the bridge and reads its kce_secure preferences file. Neither the value
 * nor the key name may appear there in clear, values must survive an activity restart, and nothing
 * may be stored once the AndroidKeyStore provider is gone.
 */
package com.dorrino.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.Security;

import org.junit.Test;

/** KceSecure stores encrypted, or not at all. */
public class SecurePluginTest extends AppTestBase {

    private String rawFile() {
        return activity.getSharedPreferences("kce_secure", Context.MODE_PRIVATE).getAll().toString();
    }

    @Test
    public void setGetRemoveEncryptedAcrossRestarts() {
        resolved("KceSecure.set", "{\"key\":\"token\",\"value\":\"s3cret-value\"}");
        assertEquals("s3cret-value", resolved("KceSecure.get", "{\"key\":\"token\"}").optString("value"));
        assertFalse(rawFile().contains("s3cret-value"));
        assertFalse(rawFile().contains("token"));
        closeApp();
        // startActivity does not reinstall the keystore provider, so the key created before the
        // restart is still there.
        startActivity();
        assertEquals("s3cret-value", resolved("KceSecure.get", "{\"key\":\"token\"}").optString("value"));
        resolved("KceSecure.remove", "{\"key\":\"token\"}");
        assertTrue(resolved("KceSecure.get", "{\"key\":\"token\"}").isNull("value"));
    }

    @Test
    public void storageOffWhenTheKeystoreFails() {
        closeApp();
        Security.removeProvider("AndroidKeyStore");
        startActivity();
        resolved("KceSecure.set", "{\"key\":\"token\",\"value\":\"s3cret-value\"}");
        // Without the provider, set still resolves but nothing is stored, and get gives null.
        assertTrue(resolved("KceSecure.get", "{\"key\":\"token\"}").isNull("value"));
        assertEquals("{}", rawFile());
    }
}
