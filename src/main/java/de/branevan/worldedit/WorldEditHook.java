/*
 * Wraps schematic pasting behind a check that the WorldEdit plugin is present and enabled, turning
 * every outcome into a PasteResult instead of an exception. It validates inputs, reads the
 * entity-copy setting from the config and hands the actual paste to WorldEditPasteService.
 */
package de.branevan.worldedit;

import de.branevan.BraneVanPlugin;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class WorldEditHook {

    private final BraneVanPlugin plugin;

    public WorldEditHook(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isWorldEditInstalled() {
        Plugin worldEdit = Bukkit.getPluginManager().getPlugin("WorldEdit");
        return worldEdit != null && worldEdit.isEnabled();
    }

    public boolean isWorldEditAvailable() {
        return isWorldEditInstalled();
    }

    /**
     * Pastes with air included, so air blocks in the schematic overwrite existing blocks.
     */
    public PasteResult pasteSchematic(File file, Location location) {
        return pasteSchematic(file, location, false);
    }

    public PasteResult pasteSchematic(File file, Location location, boolean ignoreAir) {
        if (!isWorldEditInstalled()) {
            return new PasteResult(false, 0, "WorldEdit fehlt.");
        }

        // Only existence is checked here; a directory passes, is then rejected by
        // WorldEditPasteService, and ends in the failure branch below.
        if (file == null || !file.exists()) {
            return new PasteResult(false, 0, "Schematic-Datei fehlt.");
        }

        if (location == null || location.getWorld() == null) {
            return new PasteResult(false, 0, "Zielposition fehlt.");
        }

        // Catching Throwable also turns errors, such as missing WorldEdit classes, into a failed
        // result; pastedCount is 1 on success and 0 otherwise.
        try {
            boolean copyEntities = plugin.getConfig().getBoolean("worldedit.paste-entities", true);

            WorldEditPasteService.paste(file, location, ignoreAir, copyEntities);
            plugin.getLogger().info("Schematic-Paste abgeschlossen: " + file.getName() + " | Luft ignoriert: " + ignoreAir);
            return new PasteResult(true, 1, "Schematic wurde eingefuegt.");
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Schematic konnte nicht eingefuegt werden: " + throwable.getMessage());
            return new PasteResult(false, 0, "Fehler beim Einfuegen: " + throwable.getMessage());
        }
    }

    public record PasteResult(
            boolean success,
            int pastedCount,
            String message
    ) {
    }
}
