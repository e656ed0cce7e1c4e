// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.StandInServer;

/** Static access to the running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * A later call replaces the server, unlike Bukkit, which throws UnsupportedOperationException
     * once a server is set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    // Members the Server interface does not list go to the stand-in server itself.
    private static StandInServer impl() {
        // With a server that is not a StandInServer, each method that goes through here fails with
        // ClassCastException; Bukkit sends these calls to the Server itself.
        return (StandInServer) server;
    }

    public static int broadcast(Component message) {
        return impl().broadcast(message);
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return impl().createInventory(owner, size, title);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return impl().dispatchCommand(sender, commandLine);
    }

    public static double getAverageTickTime() {
        return impl().getAverageTickTime();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return impl().getConsoleSender();
    }

    public static Logger getLogger() {
        return impl().getLogger();
    }

    public static int getMaxPlayers() {
        return impl().getMaxPlayers();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return impl().getOfflinePlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return impl().getOfflinePlayer(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return impl().getPlayerExact(name);
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ScoreboardManager getScoreboardManager() {
        return impl().getScoreboardManager();
    }

    public static World getWorld(UUID uid) {
        return server.getWorld(uid);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static boolean isStopping() {
        return impl().isStopping();
    }

    public static void restart() {
        impl().restart();
    }

    public static void shutdown() {
        impl().shutdown();
    }
}
