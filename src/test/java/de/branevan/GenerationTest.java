/*
 * Drives the setup wizard's automatic generation end to end and checks the generation manager's
 * status string, progress text, kicks, refused logins and data files after server ticks. ready()
 * brings an admin to the wizard's generate button with short retry, cooldown and restart timings.
 * generate() clicks the button and runs the countdown. Several tests stop and restart the server
 * to show that the state saved in setup-generation.yml is either resumed or rolled back on the
 * next start.
 */
package de.branevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class GenerationTest extends PluginHarness {

    /**
     * Runs one tick before anything else, then joins Alice with the true flag. G3 shows that this
     * flag is what lets her back in when others are refused. The timings are set so that retries,
     * paste cooldowns and the restart delay each take 5 s. saveConfig keeps them across the
     * restarts in G4 and G5. slotOf returns -1 while the button is absent, so wizard_next is
     * clicked page by page, and the loop never ends if the wizard never shows that button.
     */
    private StandInPlayer ready(boolean cubes) throws Exception {
        ticks(1);
        StandInPlayer alice = join("Alice", true);
        CubeTest.prepare(plugin, true, alice);
        plugin.getConfig().set("setup.features.cubes-enabled", cubes);
        plugin.getConfig().set("setup.generation.post-success-stable-checks", 2);
        plugin.getConfig().set("setup.generation.post-success-min-recovery-seconds", 10);
        plugin.getConfig().set("setup.generation.post-success-restart-delay-seconds", 5);
        plugin.getConfig().set("setup.generation.max-retries-per-job", 1);
        plugin.getConfig().set("setup.generation.retry-delay-seconds", 5);
        plugin.getConfig().set("setup.generation.paste-cooldown-seconds", 5);
        plugin.saveConfig();
        server.command(alice, "cc");
        while (slotOf(alice, "wizard_generate") < 0) {
            clickAction(alice, "wizard_next", false);
        }
        return alice;
    }

    /**
     * 110 ticks is 5.5 s at 20 ticks per second. G1 shows that this covers the countdown, the kick
     * and the first paste, so afterwards the status is already cooldown at 1/3.
     */
    private void generate(StandInPlayer admin) {
        clickAction(admin, "wizard_generate", false);
        ticks(110);
    }

    /**
     * The budget is wall-clock time, not ticks. Each round advances 20 ticks and then drains async
     * tasks so background generation work can finish. The final assert carries the manager's last
     * message, so a timeout reports why the status never arrived.
     */
    private void waitFor(String status, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!status.equals(gen().getStatus()) && System.currentTimeMillis() < end) {
            ticks(20);
            server.getScheduler().awaitAsync();
        }
        assertEquals(status, gen().getStatus(), gen().getLastMessage());
    }

    private de.branevan.setup.SetupGenerationManager gen() {
        return plugin.getSetupGenerationManager();
    }

    private Location island() {
        return plugin.getMainIslandManager().getCenter();
    }

    // G1
    @Test
    void finishingSetupCountsDownKicksAndPastesTheMainIslandFirst() throws Exception {
        // The progress 1/3 counts the main island as the first completed step. The status is
        // mirrored into setup-generation.yml, which is what a restarted server reads in G4 and G5.
        StandInPlayer alice = ready(true);
        generate(alice);
        assertTrue(saw("[Alice] title: Generierung startet"));
        assertTrue(saw("[Alice] kick: Craft CUBE Clash"));
        assertFalse(alice.isOnline());
        assertTrue(plugin.getMainIslandManager().isPasted());
        assertNotNull(island());
        assertEquals("cooldown", gen().getStatus());
        assertEquals("1/3", gen().getProgressText());
        assertTrue(dataFile("logs/generation.log").isFile());
        assertEquals("cooldown", yaml("setup-generation.yml").getString("status"));
    }

    // G2
    @Test
    void maintenanceRefusesLoginsAndShowsProgressInServerList() throws Exception {
        generate(ready(true));
        // A login during generation is refused with the maintenance text and the current progress.
        // The ping then shows the same progress in the server list, and all captured lines are
        // attached so a mismatch is readable.
        assertNull(join("Bob", true));
        assertTrue(saw("Einrichtung/Wartung laeuft."));
        assertTrue(saw("Fortschritt: 1/3"));
        server.ping();
        assertTrue(saw("[PING] Craft CUBE Clash | Automatische Generierung / Server erholt sich | 1/3"), String.join("\n", lines()));
    }

    // G3
    @Test
    void failingMainIslandRollsBackAndLetsOnlyOperatorsIn() throws Exception {
        StandInPlayer alice = ready(true);
        // Overwriting the main island schematic with text that is not a schematic makes the first
        // paste fail. With max-retries-per-job at 1, the status is retrying right after generate.
        // After the 5 s retry delay the single retry also fails, and the 9 s wait leaves room for
        // that.
        Files.writeString(new File(plugin.getWorldDataFolder(), "schematics/BadwarsMain_Insel.schem").toPath(), "kaputt");
        generate(alice);
        assertEquals("retrying", gen().getStatus());
        waitFor("failed", 9000);
        assertFalse(plugin.getMainIslandManager().isPasted());
        assertFalse(plugin.getSetupWizardManager().isCompleted());
        assertFalse(yaml("setup-wizard.yml").getString("last-generation-error").isBlank());
        // After the failure, a join with the false flag is refused with the admin message, while
        // Alice with the true flag still gets in.
        assertNull(join("Bob", false));
        assertTrue(saw("Die automatische Generierung benoetigt einen Admin."));
        assertNotNull(join("Alice", true));
    }

    // G4
    @Test
    void successfulGenerationRestartsThroughTheScriptAndReleasesInTheNewProcess() throws Exception {
        // The restart script only exits 0, and spigot.yml points the server's restart at it, so
        // the restart path runs without doing anything real.
        Files.writeString(folder.resolve("harmless.sh"), "exit 0\n");
        Files.writeString(folder.resolve("spigot.yml"), "settings:\n  restart-script: ./harmless.sh\n");
        generate(ready(true));
        waitFor("restart-pending", 30000);
        assertEquals(List.of("team_1", "team_2"), plugin.getConfig().getStringList("cubes.pasted-team-ids"));
        assertEquals(Material.OAK_PLANKS, plugin.getTeamManager().getTeam("team_2").getCubeCenter().getBlock().getType());
        assertTrue(saw("Kontrollierter Serverneustart nach der Generierung in 5 Sekunden"));
        // 101 ticks is just past the 5 s restart delay that ready() set.
        ticks(101);
        assertTrue(saw("Attempting to restart with ./harmless.sh"));
        assertTrue(server.isStopping());
        // The server is brought back inside the same process. The status therefore stays
        // restart-pending and maintenance stays on, which shows that release waits for a different
        // process.
        restart();
        ticks(1);
        assertEquals("restart-pending", gen().getStatus());
        assertTrue(gen().isMaintenanceMode());
        File file = dataFile("setup-generation.yml");
        server.stop();
        YamlConfiguration state = YamlConfiguration.loadConfiguration(file);
        // Setting restart-source-pid to a pid other than the current one makes the next start
        // count as the new process. That start completes the wizard, writes a concrete lobby time
        // and lets Alice in.
        state.set("restart-source-pid", ProcessHandle.current().pid() + 1);
        state.save(file);
        start(true);
        ticks(1);
        assertEquals("completed", gen().getStatus());
        assertTrue(plugin.getSetupWizardManager().isCompleted());
        assertTrue(plugin.getConfig().getString("event.schedule.lobby").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertNotNull(join("Alice", true));
    }

    // G5
    @Test
    void generationStoppedDuringCountdownContinuesOnNextStart() throws Exception {
        // Only 40 ticks pass before the restart, so the countdown is still running and nothing has
        // been pasted. The next start reports interrupted, and its first tick resumes straight
        // into the main island paste.
        clickAction(ready(true), "wizard_generate", false);
        ticks(40);
        restart();
        assertEquals("interrupted", gen().getStatus());
        ticks(1);
        assertTrue(plugin.getMainIslandManager().isPasted());
        assertEquals("cooldown", gen().getStatus());
    }

    // G5
    @Test
    void generationStoppedAfterAPasteRollsItBackOnNextStart() throws Exception {
        generate(ready(true));
        Location center = island();
        // Once something is pasted, setup-generation.yml lists rollback chunks. A restart at this
        // point does not resume. It restores those chunks, so the block at the island centre is
        // air again and the status ends failed with the stop reason.
        assertTrue(yaml("setup-generation.yml").getStringList("rollback-chunks").size() > 0);
        restart();
        ticks(1);
        waitFor("failed", 3000);
        assertEquals("Der Server wurde waehrend der automatischen Generierung gestoppt.", gen().getFailureReason());
        assertFalse(plugin.getMainIslandManager().isPasted());
        assertEquals(Material.AIR, server.primaryWorld().getBlockAt(center.getBlockX(), center.getBlockY(), center.getBlockZ()).getType());
        assertTrue(saw("Setup-Generierung wurde zurueckgesetzt."));
    }
}
