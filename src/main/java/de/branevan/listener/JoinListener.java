/*
 * Checks and prepares players while they connect and join. After the setup wizard is completed, a
 * UUID missing from the team manager's registered players is rejected during login validation, and
 * again at join for connections whose UUID could not be read. Join then removes tagged admin items
 * and refreshes the registered name. It kicks banned players, turns eliminated finale players into
 * spectators, and registers everyone else with the phase manager. Next come the late-joiner
 * teleport into the finale arena, the SETUP kick for non-admins, and the admin menu hint and
 * wizard.
 */
package de.branevan.listener;

import com.destroystokyo.paper.profile.PlayerProfile;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.util.TextUtil;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.connection.PlayerLoginConnection;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class JoinListener implements Listener {
    private final BraneVanPlugin plugin;

    public JoinListener(BraneVanPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Diese Pruefung greift bereits waehrend der Minecraft-Loginphase.
     */

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLoginValidation(PlayerConnectionValidateLoginEvent event) {
        // The pool is enforced only once the setup wizard reports completed; before that anyone
        // may connect.
        if (!shouldEnforcePlayerPool()) return;

        UUID uuid = getConnectionUuid(event);
        // A connection without a readable UUID is let through here, and onJoin checks it again.
        if (uuid == null) return;

        if (plugin.getTeamManager().getRegisteredPlayer(uuid) == null) {
            // Setting a kick message denies this login.
            event.kickMessage(poolKickComponent());
            plugin.getLogger().info("Join blockiert: UUID " + uuid + " ist nicht im Spielerpool.");
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Repeats the pool check for players who passed login validation without a UUID.
        if (shouldEnforcePlayerPool() && plugin.getTeamManager().getRegisteredPlayer(player.getUniqueId()) == null) {
            kickNotInPlayerPool(player);
            return;
        }

        // Admin-tagged items are removed before the ban check, so even banned players lose them.
        removeOldAdminItems(player);
        refreshRegisteredPlayerName(player);

        if (plugin.getBanManager().isBanned(player.getUniqueId())) {
            player.kick(LegacyComponentSerializer.legacyAmpersand().deserialize(plugin.getBanManager().getKickMessage(player.getUniqueId())));
            return;
        }

        // Eliminated finale players return here, skipping the late-joiner teleport, the SETUP kick
        // and the admin handling.
        if (plugin.getPhaseManager().getCurrentPhase() == EventPhase.FINALE && plugin.getFinaleManager().isEliminated(player.getUniqueId())) {
            player.setGameMode(GameMode.SPECTATOR);
            player.sendMessage(TextUtil.color("&eDu bist fuer dieses Finale ausgeschieden, kannst aber ohne Ban zuschauen."));
            plugin.getPhaseManager().addPlayer(player);
            return;
        }

        // Registration with the phase manager happens before the SETUP kick below, so kicked
        // non-admins are added too.
        plugin.getPhaseManager().addPlayer(player);

        // Late joiners competing in the finale are teleported into the prepared arena on the next tick.
        if (plugin.getPhaseManager().getCurrentPhase() == EventPhase.FINALE
                && plugin.getFinaleManager().isFinalePrepared()
                && plugin.getTeamManager().getTeamOf(player.getUniqueId()) != null
                && !plugin.getFinaleManager().isEliminated(player.getUniqueId())) {
            // The target is computed now, but the teleport waits one tick; the task re-checks
            // online state, phase and elimination, since they can change in between.
            Location target = plugin.getFinaleManager().getFinaleRespawnLocation(player);
            // Survival mode is set even when no target location is available.
            player.setGameMode(GameMode.SURVIVAL);
            if (target != null && target.getWorld() != null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!player.isOnline()) return;
                    if (plugin.getPhaseManager().getCurrentPhase() != EventPhase.FINALE) return;
                    if (plugin.getFinaleManager().isEliminated(player.getUniqueId())) return;
                    player.teleport(target);
                });
            }
        }

        if (plugin.getPhaseManager().getCurrentPhase() == EventPhase.SETUP
                && !player.hasPermission("branevan.admin")
                && plugin.getConfig().getBoolean("server-access.kick-before-lobby", true)) {
            String message = plugin.getConfig().getString("server-access.before-lobby-message", "&cDas Event ist noch nicht geöffnet.");
            player.kick(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
            return;
        }

        if (!player.hasPermission("branevan.admin")) return;

        player.sendMessage(TextUtil.color("&6Craft CUBE Clash: &7Admin-Menü mit &f/cc &7öffnen."));
        // The wizard opens 30 ticks later, and only if the admin is still online.
        if (plugin.getSetupWizardManager() != null && plugin.getSetupWizardManager().shouldAutoOpenThisSession(player)) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) plugin.getSetupWizardManager().open(player);
            }, 30L);
        }
    }

    private boolean shouldEnforcePlayerPool() {
        return plugin.getSetupWizardManager() != null && plugin.getSetupWizardManager().isCompleted();
    }

    private void refreshRegisteredPlayerName(Player player) {
        // Only players already in the pool get their name updated; unregistered players are never
        // added here.
        if (plugin.getTeamManager().getRegisteredPlayer(player.getUniqueId()) == null) return;
        plugin.getTeamManager().addOrUpdateRegisteredPlayer(player.getName(), player.getUniqueId());
    }

    /**
     * A configuration connection supplies its profile directly. A login connection prefers the
     * authenticated profile and falls back to the unsafe one; with neither, the result is null.
     */
    private UUID getConnectionUuid(PlayerConnectionValidateLoginEvent event) {
        PlayerProfile profile = null;
        if (event.getConnection() instanceof PlayerConfigurationConnection configurationConnection) {
            profile = configurationConnection.getProfile();
        } else if (event.getConnection() instanceof PlayerLoginConnection loginConnection) {
            profile = loginConnection.getAuthenticatedProfile();
            if (profile == null) profile = loginConnection.getUnsafeProfile();
        }
        return profile == null ? null : profile.getId();
    }

    private Component poolKickComponent() {
        // Uses the same config key and default as kickNotInPlayerPool, so both messages must be
        // changed together.
        String message = plugin.getConfig().getString("server-access.not-in-player-pool-message",
                "&cDu bist nicht als Teilnehmer fuer dieses Craft CUBE Clash Event eingetragen.");
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }

    private void kickNotInPlayerPool(Player player) {
        String message = plugin.getConfig().getString("server-access.not-in-player-pool-message",
                "&cDu bist nicht als Teilnehmer fuer dieses Craft CUBE Clash Event eingetragen.");
        player.kick(LegacyComponentSerializer.legacyAmpersand().deserialize(message));
    }

    private void removeOldAdminItems(Player player) {
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (isAdminItem(item)) player.getInventory().setItem(slot, null);
        }
    }

    private boolean isAdminItem(ItemStack item) {
        // Counts as an admin item only if it has meta with an admin-key string equal to "true",
        // ignoring case.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        String value = item.getItemMeta().getPersistentDataContainer().get(plugin.getAdminItemKey(), PersistentDataType.STRING);
        return "true".equalsIgnoreCase(value);
    }
}
