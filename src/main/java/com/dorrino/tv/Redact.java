package com.dorrino.tv;

import java.util.regex.Pattern;

/** Masque ce qui ne doit pas atteindre un journal : toute URL (jeton ou mot de passe possibles). */
final class Redact {

    /** Une URL : schéma, « :// », puis tout jusqu'au prochain blanc. */
    private static final Pattern URL = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*://\\S+");

    private Redact() {}

    /** Le texte, chaque URL remplacée par « [url] » ; un texte sans URL revient tel quel. */
    static String text(String text) {
        return text == null ? null : URL.matcher(text).replaceAll("[url]");
    }
}
