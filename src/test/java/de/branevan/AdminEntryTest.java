package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AdminEntryTest extends PluginHarness {

    // S1
    @Test
    void ccOpensTheWizardWhileSetupIsIncompleteAndTheMainMenuAfterwards() {
        StandInPlayer alice = join("Alice", true);
        server.command(alice, "cc");
        // Titles are compared after removing each '§' and the character after it, so colour codes
        // do not matter.
        assertEquals("Grundeinrichtung 1/9", alice.getOpenInventory().getTitle().replaceAll("§.", ""));
        assertTrue(slotOf(alice, "wizard_next") >= 0);
        // Marking setup as completed switches the same command from the wizard to the main menu.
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
        // Exactly one refusal is expected per command, so two in total. Only the start and end of
        // the message are matched.
        assertEquals(2, lines().stream().filter(line -> line.startsWith("[Bob] chat: Daf") && line.endsWith("keine Rechte.")).count());
        assertFalse(lines().stream().anyMatch(line -> line.startsWith("[Bob] menu:")));
        // The console is turned away from the setup wizard with its own message.
        console("cc setup");
        assertTrue(saw("Der Setup-Assistent ist nur im Spiel"));
    }

    @Test
    void shiftClickFromOwnInventoryIntoAMenuMovesNothing() {
        StandInPlayer alice = join("Alice", true);
        alice.getInventory().setItem(9, new ItemStack(Material.COMPASS));
        server.command(alice, "cc");
        int size = openMenu(alice).getSize();
        // This clicks the first raw slot below the menu, which is the player's own inventory side
        // of the view.
        server.shiftClick(alice, size);
        assertEquals(Material.COMPASS, alice.getInventory().getItem(9).getType());
        // Every menu slot is checked because a moved compass could land in any of them.
        for (int slot = 0; slot < size; slot++) {
            ItemStack item = openMenu(alice).getItem(slot);
            assertTrue(item == null || item.getType() != Material.COMPASS);
        }
    }
}
