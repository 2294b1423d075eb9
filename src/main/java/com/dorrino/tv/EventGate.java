package com.dorrino.tv;

/**
 * État de fiabilité des émissions de lecture (logique pure, sans type Android).
 *
 * Chaque chargement est rattaché à une génération (gen) ; le natif la renvoie telle quelle dans
 * ses émissions. Invariants :
 *  1. une émission d'une autre génération que celle armée est ignorée (un « ended » d'un média
 *     remplacé ne doit pas faire passer l'UI à l'épisode suivant) ;
 *  2. un « loaded » arme la génération chargée ;
 *  3. un « stopped » désarme : toute émission ultérieure est ignorée jusqu'au prochain chargement.
 */
final class EventGate {

    // Génération désarmée après un arrêt.
    private static final int UNARMED = Integer.MIN_VALUE;

    /**
     * Starts at 0, so before any loaded() only emissions tagged with generation 0 pass isCurrent.
     */
    private int current = 0;
    private boolean mustStayPaused = false;

    /** Armer : la nouvelle génération devient courante (les émissions des précédentes seront ignorées). */
    void loaded(int gen) {
        current = gen;
    }

    /** Désarmer : toute émission ultérieure est ignorée jusqu'au prochain load(). */
    void stopped() {
        // Generations passed to loaded() must differ from Integer.MIN_VALUE, otherwise emissions
        // tagged with it would still pass after a stop.
        current = UNARMED;
    }

    /** La génération de l'émission est-elle celle armée ? Filtre les émissions d'un média remplacé. */
    boolean isCurrent(int gen) {
        return gen == current;
    }

    /** onPause : verrou ; onResume : déverrou. */
    void background() {
        mustStayPaused = true;
    }

    /**
     * The background lock is independent of the generation: loaded() and stopped() leave it
     * unchanged.
     */
    void foreground() {
        mustStayPaused = false;
    }

    /** La lecture doit-elle rester en pause (activité en arrière-plan) ? */
    boolean mustStayPaused() {
        return mustStayPaused;
    }
}
