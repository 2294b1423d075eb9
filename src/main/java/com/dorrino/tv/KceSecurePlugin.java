package com.dorrino.tv;

import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Stockage LOCAL CHIFFRÉ de l'app.
//
// On utilise Jetpack Security (EncryptedSharedPreferences), chiffré par une clé du Keystore
// Android — appareil uniquement.
//
// Si le stockage chiffré est impossible, on NE retombe PAS sur un stockage en clair : la
// persistance est désactivée (prefs null) et chaque appel devient un no-op sans erreur.
@CapacitorPlugin(name = "KceSecure")
public class KceSecurePlugin extends Plugin {

    private static final String FILE = "kce_secure";

    private SharedPreferences prefs;

    @Override
    public void load() {
        try {
            // Any exception from open(), including one raised while reading an existing file,
            // leads to the retry below.
            prefs = open();
        } catch (Exception first) {
            // Données illisibles : on efface le fichier et on réessaie une fois avant d'abandonner.
            try {
                // Deleting the file loses every stored value, so the retry starts from an empty
                // store.
                getContext().deleteSharedPreferences(FILE);
                prefs = open();
            } catch (Exception second) {
                // Keystore cassé / non supporté : pas de stockage chiffré ->
                // on se désactive (no-op) plutôt que de risquer un stockage en clair.
                prefs = null;
            }
        }
    }

    // Prépare le stockage chiffré (clé Keystore + fichier EncryptedSharedPreferences).
    private SharedPreferences open() throws Exception {
        MasterKey master = new MasterKey.Builder(getContext())
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
        // Keys use deterministic SIV encryption, so the same key name always maps to the same
        // entry. Values use GCM.
        return EncryptedSharedPreferences.create(
            getContext(),
            FILE,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    // Lit une valeur (null si absente).
    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        JSObject res = new JSObject();
        // Disabled storage or a missing key returns null, the same as an absent value.
        res.put("value", prefs != null && key != null ? prefs.getString(key, null) : null);
        call.resolve(res);
    }

    // Écrit une valeur.
    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        // A null value is ignored rather than deleting the key; remove() clears it.
        if (prefs != null && key != null && value != null) {
            // apply() writes asynchronously, so the call resolves before the write reaches disk.
            prefs.edit().putString(key, value).apply();
        }
        // Resolves even when storage is disabled, so callers cannot tell a skipped write from a
        // stored one.
        call.resolve();
    }

    // Supprime une valeur.
    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (prefs != null && key != null) {
            prefs.edit().remove(key).apply();
        }
        call.resolve();
    }
}
