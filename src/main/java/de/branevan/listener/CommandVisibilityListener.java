package de.branevan.listener;

import de.branevan.BraneVanPlugin;
import de.branevan.util.TextUtil;

import java.util.Locale;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;

/**
 * Removes the plugin's namespaced commands from the client-side command tree.
 * Direct namespaced command attempts are rejected before Bukkit can resolve them.
 */
public final class CommandVisibilityListener implements Listener {
    private static final String NAMESPACE = "branevan:";

    private final BraneVanPlugin plugin;

    public CommandVisibilityListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandList(PlayerCommandSendEvent event) {
        // Compared in lower case, so "BraneVan:cc" is hidden as well as "branevan:cc".
        event.getCommands().removeIf(command -> command.toLowerCase(Locale.ROOT).startsWith(NAMESPACE));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onNamespacedCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // A label needs at least the slash plus one character.
        if (message == null || message.length() < 2) return;

        // Drops the leading slash and keeps the first word, lowercased: "/BraneVan:cc start"
        // gives "branevan:cc".
        String label = message.substring(1).split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (!label.startsWith(NAMESPACE)) return;

        event.setCancelled(true);
        // Players without the admin permission get no reply at all.
        if (event.getPlayer().hasPermission("branevan.admin")) {
            event.getPlayer().sendMessage(TextUtil.color("&eBitte verwende den normalen Befehl &f/cc&e."));
        }
        plugin.getLogger().fine("Versteckter Namespace-Befehl wurde von " + event.getPlayer().getName() + " blockiert: /" + label);
    }
}
