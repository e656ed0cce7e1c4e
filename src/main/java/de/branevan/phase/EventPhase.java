/*
 * Lists the event phases in declared order, each with a German label that getDisplayName returns.
 */
package de.branevan.phase;

/**
 * Zentrale Event-Phasen des BraneVan-Modus.
 */
public enum EventPhase {
    SETUP("Setup"),
    LOBBY("Lobbyphase"),
    PROTECTION("Startschutz"),
    MAIN("Hauptphase"),
    FINALE("Finale"),
    FINISHED("Beendet");

    private final String displayName;

    EventPhase(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
