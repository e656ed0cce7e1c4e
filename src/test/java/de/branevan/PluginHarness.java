package de.branevan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Out;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the stand-in server with the real plug-in in a temporary server folder, as the
 * console start does, and drives it as players and the console would.
 */
abstract class PluginHarness {
    @TempDir
    protected Path folder;
    protected StandInServer server;
    protected BraneVanPlugin plugin;

    @BeforeEach
    void startServer() {
        start(true);
    }

    @AfterEach
    void stopServer() {
        server.stop();
        server.getScheduler().awaitAsync();
    }

    protected void start(boolean withWorldEdit) {
        Out.clear();
        server = StandInServer.start(folder.toFile(), new File("target/classes"), withWorldEdit);
        plugin = (BraneVanPlugin) server.getPluginManager().getPlugin("BraneVan");
    }

    /** Stops the server and starts it again on the same folder. */
    protected void restart() {
        server.stop();
        server.getScheduler().awaitAsync();
        start(true);
    }

    protected void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    protected StandInPlayer join(String name, boolean op) {
        return server.join(name, op);
    }

    /** The UUID the server gives a player who logs in without a known account. */
    protected static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    protected void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
    }

    protected boolean saw(String text) {
        return Out.lines().stream().anyMatch(line -> line.contains(text));
    }

    protected List<String> lines() {
        return Out.lines();
    }

    protected File dataFile(String name) {
        return new File(plugin.getWorldDataFolder(), name);
    }

    protected YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(dataFile(name));
    }

    protected Inventory openMenu(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    /** The slot of the open menu whose item carries this menu action, or -1. */
    protected int slotOf(Player player, String action) {
        Inventory menu = openMenu(player);
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = ((standin.StandInInventory) menu).getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta != null && action.equals(meta.getPersistentDataContainer().get(plugin.getMenuActionKey(), PersistentDataType.STRING))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Writes a gzip Sponge v2 schematic. Block x + z * width + y * width * length is
     * palette[data[...]]; a paste at p puts block (x, y, z) at p + offset + (x, y, z).
     */
    static void writeSchematic(File file, int width, int height, int length, int[] offset, byte[] data, String... palette)
            throws IOException {
        CompoundBinaryTag.Builder paletteTag = CompoundBinaryTag.builder();
        for (int i = 0; i < palette.length; i++) {
            paletteTag.putInt(palette[i], i);
        }
        file.getParentFile().mkdirs();
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().putInt("Version", 2).putShort("Width", (short) width)
                .putShort("Height", (short) height).putShort("Length", (short) length).putIntArray("Offset", offset)
                .put("Palette", paletteTag.build()).putByteArray("BlockData", data)
                .build(), file.toPath(), BinaryTagIO.Compression.GZIP);
    }

    /** Clicks the menu item with this action, as a left or right click. */
    protected void clickAction(Player player, String action, boolean right) {
        int slot = slotOf(player, action);
        if (slot < 0) throw new AssertionError("Kein Menuepunkt " + action + " in " + player.getOpenInventory().getTitle());
        server.click(player, slot, right);
    }
}
