package com.dorrino.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classement automatique d'un échec de lecture (failure), pour que l'UI puisse choisir le repli
 * adapté (re-route, rafraîchissement ou reconnexion simple).
 */
public final class FailureClassifier {

    /** Motif d'un code HTTP dans un message d'erreur (ex. "HTTP 403", "http403"). */
    private static final Pattern HTTP_STATUS = Pattern.compile("HTTP\\s*(\\d{3})", Pattern.CASE_INSENSITIVE);

    private FailureClassifier() {}

    /**
     * Classe un code HTTP en catégorie de repli :
     *  - REFUSED  : 401, 403, 429, 458 -> repli / rafraîchissement
     *  - NETWORK  : autre code (≥ 0)   -> reconnexion simple
     *  - UNKNOWN  : code négatif (pas de code HTTP) -> reconnexion simple
     */
    public static String fromHttpStatus(int status) {
        if (status == 401 || status == 403 || status == 429 || status == 458) return "REFUSED";
        // Any status not listed above lands here, 200 and 500 alike; the -1 from httpStatusIn
        // lands on UNKNOWN.
        if (status >= 0) return "NETWORK";
        return "UNKNOWN";
    }

    /**
     * Extrait le code HTTP d'un texte de description d'erreur.
     * Retourne -1 si aucun code HTTP reconnaissable.
     */
    public static int httpStatusIn(String text) {
        if (text == null) return -1;
        Matcher m = HTTP_STATUS.matcher(text);
        // Only the first match counts and \d{3} caps the value at 999, so parseInt cannot
        // overflow. Example: "http 503 then HTTP 403" gives 503.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }
}
