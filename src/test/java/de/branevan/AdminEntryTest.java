package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AdminEntryTest extends PluginHarness {

    @Test
    void ccOpensTheWizardWhileSetupIsIncomplete() {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc");
        assertEquals("Grundeinrichtung 1/9", alice.getOpenInventory().getTitle().replaceAll("§.", ""));
        assertTrue(slotOf(alice, "wizard_next") >= 0);
    }

    // S1
    @Test
    void ccOpensTheMainMenuOnceSetupIsCompleted() {
        StandInPlayer alice = join("Alice", true);
        plugin.getSetupWizardManager().completeAfterGeneration(true, "fertig");
        server.command(alice, "cc");
        assertEquals("Craft CUBE Clash", alice.getOpenInventory().getTitle().replaceAll("§.", ""));
    }

    @Test
    void adminEntryIsRefusedToPlayersWithoutPermissionAndSetupToTheConsole() {
        console("cc start");
        StandInPlayer bob = join("Bob", false);
        server.command(bob, "cc");
        server.command(bob, "cc setup");
        assertEquals(2, lines().stream().filter(line -> line.startsWith("[Bob] chat: Daf") && line.endsWith("keine Rechte.")).count());
        assertFalse(lines().stream().anyMatch(line -> line.startsWith("[Bob] menu:")));
        console("cc setup");
        assertTrue(saw("Der Setup-Assistent ist nur im Spiel"));
    }
}
