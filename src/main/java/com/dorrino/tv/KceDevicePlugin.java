package com.dorrino.tv;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KceDevice")
public class KceDevicePlugin extends Plugin {

    /* Étiquette « marque + modèle » sans doublon. Si le modèle commence déjà par la marque
       (capitalisée, comparaison casse-insensible), on garde le modèle seul ; sinon on renvoie
       « marque modèle ». */
    static String label(String manufacturer, String model) {
        String brand = manufacturer == null ? "" : manufacturer.trim();
        String mod = model == null ? "" : model.trim();
        // Only the first character is upper-cased: "samsung" becomes "Samsung", and the rest keeps
        // its case.
        if (!brand.isEmpty()) brand = brand.substring(0, 1).toUpperCase() + brand.substring(1);
        // Example: ("samsung", "Samsung Galaxy") gives "Samsung Galaxy", while ("Google", "Pixel
        // 7") gives "Google Pixel 7". An empty brand skips this test.
        if (!brand.isEmpty() && mod.toLowerCase().startsWith(brand.toLowerCase())) return mod;
        // trim() drops the separating space when one side is empty: (null, "X") gives "X".
        return (brand + " " + mod).trim();
    }

    @PluginMethod
    public void model(PluginCall call) {
        JSObject res = new JSObject();
        res.put("model", label(Build.MANUFACTURER, Build.MODEL));
        call.resolve(res);
    }

    // Détection TV (Leanback / UI TV).
    @PluginMethod
    public void isTv(PluginCall call) {
        JSObject res = new JSObject();
        res.put("tv", getActivity() != null && TvDetect.isTv(getActivity()));
        call.resolve(res);
    }

    // Ouvre un lien dans l'application système compatible. Seuls https:, tel: et mailto:? sont
    // acceptés : l'app n'ouvre jamais javascript:, file:, content:, etc.
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url");
        // The prefix test is case-sensitive, so "HTTPS:" is refused. "mailto:" must be followed
        // directly by "?", so a mailto with an address before "?" is refused too.
        if (url == null
            || !(url.startsWith("https:") || url.startsWith("tel:") || url.startsWith("mailto:?"))) {
            call.reject("Lien refusé");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is set because the intent is started from the plugin context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // Aucune application pour ouvrir ce lien : refus explicite.
            call.reject("Aucune application pour ouvrir ce lien");
        }
    }

    // Partage d'un texte via le panneau système : l'utilisateur choisit lui-même la cible.
    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text");
        // The title defaults to "KCE TV" and is used both as the subject and in the chooser
        // heading.
        String title = call.getString("title", "KCE TV");
        if (text == null || text.isEmpty()) {
            call.reject("Texte requis");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, "Partager " + title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
        call.resolve();
    }
}
