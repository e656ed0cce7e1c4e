package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
}
