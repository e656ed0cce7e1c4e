/*
 * Gives a player a temporary tagged elytra and a self-refilling stack of tagged firework rockets
 * during the protection launch, then takes both away and restores the chestplate and inventory
 * item they displaced. Movement ticks drive the flow: handleMove gives the glider once a player
 * falls far enough, keeps the rockets topped up, notes when the player leaves the main island, and
 * starts a landing countdown once they stand on ground outside it. The keys of gliderStartTimes
 * decide who currently owns a glider through hasEventGlider. The other UUID-keyed sets and maps
 * hold per-flight state, which removeGlider, beginProtectionRound and shutdown each clear in part.
 * While a flyer is outside the island, launch stealth hides them and their boost fireworks from
 * players on other teams. Event handlers lock the tagged items against drops and inventory moves,
 * strip them from death drops, and carry unfinished flights across a reconnect or a cube
 * inspection.
 */
package de.branevan.glider;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;

import de.branevan.BraneVanPlugin;
import de.branevan.phase.EventPhase;
import de.branevan.team.ClashTeam;
import de.branevan.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * All flight state is held in memory in UUID-keyed collections. The persistent-data tags on the
 * items are how isEventGlider and isEventRocket tell event items apart from ordinary elytras and
 * rockets.
 */
public final class GliderManager implements Listener {
    private final BraneVanPlugin plugin;
    /**
     * A byte 1 is written under this key into the elytra's persistent data. isEventGlider checks
     * only that the key is present, not its value.
     */
    private final NamespacedKey gliderKey;
    private final NamespacedKey rocketKey;
    /**
     * Clone of the chestplate the player wore before the glider replaced it. There is no entry
     * when the chest slot was empty.
     */
    private final Map<UUID, ItemStack> oldChestItems = new HashMap<>();
    /**
     * hasEventGlider tests only whether a key is present here, so adding or removing an entry is
     * what turns a glider on or off for this class. The value is the start time that
     * glider.max-seconds is measured from.
     */
    private final Map<UUID, Long> gliderStartTimes = new HashMap<>();
    /**
     * Storage slot where the event rockets were placed. Refills reuse it so the stack stays in one
     * place.
     */
    private final Map<UUID, Integer> rocketSlots = new HashMap<>();
    /**
     * Clone of the item that sat in the rocket slot before the rockets overwrote it. It is handed
     * back when the rockets are removed.
     */
    private final Map<UUID, ItemStack> oldRocketSlotItems = new HashMap<>();
    /**
     * Players that isGliderAllowed accepts even outside the protection phase.
     */
    private final Set<UUID> lateArrivalFlights = new HashSet<>();
    private final Set<UUID> airborneFlights = new HashSet<>();
    /**
     * Players who left the main island's horizontal schematic bounds during this flight. This set
     * gates both launch stealth and the landing countdown, and removeGlider does not clear it.
     */
    private final Set<UUID> launchBoundaryLeft = new HashSet<>();
    /**
     * Players whose flight ended by landing or timeout. Every give path refuses them until
     * beginProtectionRound or their death clears the entry.
     */
    private final Set<UUID> completedFlights = new HashSet<>();
    /**
     * Filled in onQuit and consumed in onJoin, so a player who disconnected mid-flight gets the
     * glider again.
     */
    private final Set<UUID> reconnectFlightPending = new HashSet<>();
    /**
     * Flyers currently hidden from other teams. deactivateLaunchStealth uses removal from this set
     * as its guard.
     */
    private final Set<UUID> launchStealthActive = new HashSet<>();
    /**
     * Seconds left in each running landing countdown. The value drops by one on each 20-tick run
     * of the task.
     */
    private final Map<UUID, Integer> landingCountdownRemaining = new HashMap<>();
    /**
     * At most one repeating countdown task per player. scheduleLandingRemoval refuses to start
     * another while an entry exists.
     */
    private final Map<UUID, BukkitTask> landingRemovalTasks = new HashMap<>();

    public GliderManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        this.gliderKey = new NamespacedKey(plugin, "event_glider");
        this.rocketKey = new NamespacedKey(plugin, "event_rocket");
    }

    /**
     * Restores visibility first, then removes every online player's glider silently while the maps
     * are still filled. removeGlider needs oldChestItems and oldRocketSlotItems to hand the
     * displaced items back, so the collections are cleared only afterwards.
     */
    public void shutdown() {
        restoreAllLaunchStealth();
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            removeGlider(player, false);
        }
        gliderStartTimes.clear();
        oldChestItems.clear();
        rocketSlots.clear();
        oldRocketSlotItems.clear();
        lateArrivalFlights.clear();
        airborneFlights.clear();
        launchBoundaryLeft.clear();
        completedFlights.clear();
        reconnectFlightPending.clear();
        launchStealthActive.clear();
        landingCountdownRemaining.clear();
        cancelAllLandingRemovalTasks();
    }

    /**
     * Hard per-round reset.
     *
     * Completed launches, pending landing countdowns, reconnect flights and launch stealth are
     * round-local and are cleared when a new protection round begins.
     */
    public void beginProtectionRound() {
        // Unlike shutdown, this leaves gliderStartTimes, oldChestItems and the rocket maps
        // untouched. A player who still holds a glider keeps it, together with its restore data,
        // into the new round.
        restoreAllLaunchStealth();
        cancelAllLandingRemovalTasks();
        launchBoundaryLeft.clear();
        completedFlights.clear();
        reconnectFlightPending.clear();
        landingCountdownRemaining.clear();
        airborneFlights.clear();
        lateArrivalFlights.clear();
    }

    /**
     * Returns early during a cube inspection, so a glider suspended for the inspection is not
     * given again by movement.
     */
    public void handleMove(Player player) {
        if (player == null) return;
        if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(player)) {
            return;
        }

        // With gliders disabled in config, any leftover glider or rockets are stripped on the
        // player's next move.
        if (!plugin.getConfig().getBoolean("glider.enabled", true)) {
            removeTemporaryItemsOutsideProtection(player);
            return;
        }

        UUID id = player.getUniqueId();
        // phase-only defaults to true. In that case, outside the protection phase only late
        // arrivals keep their items, and in the MAIN phase only players with an already tracked
        // glider.
        if (plugin.getConfig().getBoolean("glider.phase-only", true) && !isGliderAllowed(id)) {
            removeTemporaryItemsOutsideProtection(player);
            return;
        }

        // An untracked player who still wears a tagged elytra is re-adopted with a fresh start
        // time instead of being given a second one.
        if (!hasEventGlider(id)) {
            if (isEventGlider(player.getInventory().getChestplate())) {
                gliderStartTimes.put(id, System.currentTimeMillis());
                ensureRocketSupply(player);
                return;
            }
            // A player who already finished a flight this round gets no automatic glider, even
            // when falling.
            if (completedFlights.contains(id)) {
                return;
            }
            // With the default of 1.2 blocks, a player who steps off an edge and has fallen 1.2
            // blocks without ground contact gets the glider. Gliding is then switched on two ticks
            // later.
            double triggerDistance = plugin.getConfig().getDouble("glider.trigger-fall-distance", 1.20D);
            if (!player.isOnGround() && player.getFallDistance() >= triggerDistance) {
                giveGlider(player);
            }
            return;
        }

        // For a tracked player, the rockets are refilled on every move before checking whether the
        // island has been left.
        ensureRocketSupply(player);
        updateLaunchBoundaryState(player);

        // Same airborne test as in the countdown task. A fall distance above 0.1 counts as
        // airborne even when the ground flag is set.
        boolean airborne = !player.isOnGround() || player.isGliding() || player.getFallDistance() > 0.1F;
        if (airborne) {
            airborneFlights.add(id);
            // Taking off cancels any running landing countdown. The message appears only when a
            // countdown was actually running and the player is outside the island.
            boolean cancelledCountdown = cancelLandingRemoval(id);
            if (cancelledCountdown && launchBoundaryLeft.contains(id)) {
                player.sendActionBar(Component.text("Landetimer abgebrochen - Gleitschirm bleibt aktiv."));
            }
        } else if (launchBoundaryLeft.contains(id)
                && plugin.getConfig().getBoolean("glider.remove-after-landing", true)) {
            // The player has left the island and is standing on the ground.
            scheduleLandingRemoval(player);
        }

        // A max-seconds of 0 or less disables the time limit. With 30, the glider is removed once
        // more than 30000 ms have passed since its start time, and the flight is marked completed
        // so the next fall does not give it again.
        int maxSeconds = plugin.getConfig().getInt("glider.max-seconds", 0);
        long start = gliderStartTimes.getOrDefault(id, System.currentTimeMillis());
        boolean expired = maxSeconds > 0 && System.currentTimeMillis() - start > maxSeconds * 1000L;
        if (expired) {
            completedFlights.add(id);
            removeGlider(player);
        }
    }

    /**
     * Public entry point that announces the glider and switches gliding on two ticks later.
     */
    public void giveGlider(Player player) {
        giveGlider(player, true, System.currentTimeMillis(), true);
    }

    /**
     * Adds a fully working glider but does not toggle gliding.
     */
    public void giveProtectionLaunchGlider(Player player) {
        if (player == null || completedFlights.contains(player.getUniqueId())) return;
        giveGlider(player, true, System.currentTimeMillis(), false);
    }

    /**
     * The late-arrival mark is recorded before giveGlider runs. It keeps isGliderAllowed true for
     * this player outside the protection phase.
     */
    public void giveLateArrivalGlider(Player player) {
        if (player == null) return;
        if (completedFlights.contains(player.getUniqueId())) return;
        lateArrivalFlights.add(player.getUniqueId());
        giveGlider(player, true, System.currentTimeMillis(), false);
    }

    /**
     * The && binds tighter than ||, so the last clause means the MAIN phase together with an
     * already tracked glider. The protection phase or a late-arrival mark alone is enough.
     */
    private boolean isGliderAllowed(UUID id) {
        return plugin.getPhaseManager().isProtectionPhase()
                || lateArrivalFlights.contains(id)
                || plugin.getPhaseManager().getCurrentPhase() == EventPhase.MAIN && hasEventGlider(id);
    }

    /**
     * Shared by all give paths. startTime lets an inspection restore keep the original start, so
     * max-seconds still counts from the first launch. It does nothing for completed players or
     * during an inspection, and for a player who already holds a glider it only refills the
     * rockets.
     */
    private void giveGlider(Player player, boolean announce, long startTime, boolean activateGliding) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        if (completedFlights.contains(id)) return;
        if (hasEventGlider(id)) {
            ensureRocketSupply(player);
            return;
        }
        if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(player)) {
            return;
        }
        // Only a real chestplate that is not the glider is saved. With an empty slot no entry
        // exists, and removal later sets the chest slot to null.
        ItemStack currentChest = player.getInventory().getChestplate();
        if (currentChest != null && currentChest.getType() != Material.AIR && !isEventGlider(currentChest)) {
            oldChestItems.put(id, currentChest.clone());
        }
        // The gliderKey tag is what every check, item lock and death-drop filter in this class
        // looks for. Without it the elytra would be treated as an ordinary item.
        ItemStack elytra = new ItemStack(Material.ELYTRA);
        ItemMeta meta = elytra.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextUtil.color(plugin.getConfig().getString("glider.item-name", "&bGleitschirm")));
            List<String> lore = plugin.getConfig().getStringList("glider.item-lore");
            meta.setLore(TextUtil.colorList(lore));
            meta.getPersistentDataContainer().set(gliderKey, PersistentDataType.BYTE, (byte) 1);
            elytra.setItemMeta(meta);
        }
        player.getInventory().setChestplate(elytra);
        // Recording the start time is what makes hasEventGlider true. It must happen before
        // ensureRocketSupply, which returns early for untracked players.
        gliderStartTimes.put(id, startTime);
        if (player.isOnGround() && !player.isGliding() && !(player.getFallDistance() > 0.1F)) {
            airborneFlights.remove(id);
        } else {
            airborneFlights.add(id);
        }
        ensureRocketSupply(player);
        if (activateGliding) {
            // The delayed task rechecks online state, tracking, inspection and phase, because any
            // of them can change in the two ticks before gliding is switched on.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!player.isOnline() || !hasEventGlider(player.getUniqueId())) return;
                if (plugin.getCubeInspectionManager() != null && plugin.getCubeInspectionManager().isInspecting(player)) {
                    return;
                }
                if (plugin.getConfig().getBoolean("glider.phase-only", true)
                        && !isGliderAllowed(player.getUniqueId())) {
                    return;
                }
                player.setGliding(true);
                if (player.isGliding() || !player.isOnGround()) {
                    airborneFlights.add(player.getUniqueId());
                }
            }, 2L);
        }
        if (announce) {
            player.sendMessage(TextUtil.color("&bDu hast den Gleitschirm und einen automatisch nachgefüllten Raketen-Stack erhalten."));
        }
    }

    /**
     * Public removal that also sends the chat message.
     */
    public void removeGlider(Player player) {
        removeGlider(player, true);
    }

    /**
     * Runs even when tracking is already gone, as long as a tagged elytra or rocket is still on
     * the player, so stray items are cleaned up too.
     */
    private void removeGlider(Player player, boolean announce) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        // Restore normal visibility even in the defensive case where the tracked glider state
        // was already cleaned up by another lifecycle path before this cleanup runs.
        deactivateLaunchStealth(player);
        boolean hadGlider = hasEventGlider(id)
                || isEventGlider(player.getInventory().getChestplate())
                || containsEventRocket(player.getInventory());
        if (!hadGlider) return;

        ItemStack currentChest = player.getInventory().getChestplate();
        // The saved chestplate goes back into the chest slot when the glider is still there. A
        // null old item clears the slot.
        if (isEventGlider(currentChest)) {
            // The saved chestplate is taken out of the map as it is used, so it is handed back
            // only once.
            ItemStack old = oldChestItems.remove(id);
            player.getInventory().setChestplate(old);
        } else {
            // The glider left the chest slot, e.g. when another chestplate was equipped from the
            // hand. It is taken out of the inventory and the saved chestplate is added there;
            // what does not fit is dropped at the player's feet.
            PlayerInventory inventory = player.getInventory();
            // Only storage contents are scanned, so the offhand is checked separately below.
            for (int i = 0; i < inventory.getStorageContents().length; i++) {
                if (isEventGlider(inventory.getItem(i))) {
                    inventory.setItem(i, null);
                }
            }
            if (isEventGlider(inventory.getItemInOffHand())) {
                inventory.setItemInOffHand(null);
            }
            ItemStack old = oldChestItems.remove(id);
            if (old != null) {
                for (ItemStack leftover : inventory.addItem(old).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
            }
        }
        // Tagged rockets are removed, and the item from the rocket slot is given back.
        removeEventRocketsAndRestoreSlot(player);

        // Removing the start time ends tracking. launchBoundaryLeft and completedFlights stay set,
        // so the round still remembers this player's flight.
        gliderStartTimes.remove(id);
        lateArrivalFlights.remove(id);
        airborneFlights.remove(id);
        cancelLandingRemoval(id);
        // Ends any active glide now that the elytra is gone.
        player.setGliding(false);
        if (announce) {
            player.sendMessage(TextUtil.color("&7Gleitschirm und Event-Raketen wurden entfernt."));
        }
    }

    /**
     * Runs on each move for tracked players. Once the island is left the flag stays set, and every
     * later call reapplies stealth, which refreshes visibility against all online viewers. A
     * completed flight has its stealth lifted instead.
     */
    private void updateLaunchBoundaryState(Player player) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        if (completedFlights.contains(id)) {
            deactivateLaunchStealth(player);
            return;
        }
        if (launchBoundaryLeft.contains(id)) {
            activateLaunchStealth(player);
            return;
        }
        // Without an island manager no boundary can be detected, so stealth never starts.
        if (plugin.getMainIslandManager() == null) return;
        // Leaving the schematic's horizontal bounds counts as leaving the island at any height.
        if (!plugin.getMainIslandManager().isInsideSchematicHorizontalBounds(player.getLocation())) {
            launchBoundaryLeft.add(id);
            activateLaunchStealth(player);
            // Fireworks already attached when stealth starts are hidden here, because
            // onElytraBoost only catches boosts fired from now on.
            hideAttachedBoostFireworks(player);
            player.sendActionBar(Component.text("Hauptinsel verlassen - dein Startflug ist fuer andere Teams verborgen."));
        }
    }

    /**
     * Hide a player's protection launch from every player except their own team.
     */
    private void activateLaunchStealth(Player flyer) {
        // Only a tracked, unfinished flight that has left the island is hidden.
        if (flyer == null || !flyer.isOnline()) return;
        UUID id = flyer.getUniqueId();
        if (!hasEventGlider(id) || completedFlights.contains(id) || !launchBoundaryLeft.contains(id)) return;
        launchStealthActive.add(id);
        refreshLaunchVisibility(flyer);
    }

    /**
     * Does nothing for a flyer who was not hidden. Otherwise every other online viewer is shown
     * the flyer again, teammates included.
     */
    private void deactivateLaunchStealth(Player flyer) {
        if (flyer == null || !launchStealthActive.remove(flyer.getUniqueId())) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!viewer.equals(flyer)) {
                viewer.showEntity(plugin, flyer);
            }
        }
    }

    /**
     * Iterates a copy of the set. Offline flyers are skipped but still dropped by the clear at the
     * end.
     */
    private void restoreAllLaunchStealth() {
        for (UUID id : new HashSet<>(launchStealthActive)) {
            Player flyer = Bukkit.getPlayer(id);
            if (flyer == null) continue;
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (!viewer.equals(flyer)) {
                    viewer.showEntity(plugin, flyer);
                }
            }
        }
        launchStealthActive.clear();
    }

    /**
     * Every call sets both show and hide, so a viewer whose team changed since the last refresh is
     * corrected.
     */
    private void refreshLaunchVisibility(Player flyer) {
        if (flyer == null || !flyer.isOnline()) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.equals(flyer)) continue;
            if (sameTeam(viewer, flyer)) {
                viewer.showEntity(plugin, flyer);
            } else {
                viewer.hideEntity(plugin, flyer);
            }
        }
    }

    /**
     * The reverse direction of refreshLaunchVisibility: one viewer is checked against every hidden
     * flyer. onJoin uses it for viewers who arrive after stealth began.
     */
    private void syncLaunchVisibilityForViewer(Player viewer) {
        if (viewer == null || !viewer.isOnline()) return;
        for (UUID stealthedId : new HashSet<>(launchStealthActive)) {
            Player flyer = Bukkit.getPlayer(stealthedId);
            if (flyer == null || !flyer.isOnline() || flyer.equals(viewer)) continue;
            if (sameTeam(viewer, flyer)) {
                viewer.showEntity(plugin, flyer);
            } else {
                viewer.hideEntity(plugin, flyer);
            }
        }
    }

    /**
     * A player without a team never counts as a teammate, not even of another player without a
     * team, so such a viewer does not see a hidden flyer.
     */
    private boolean sameTeam(Player first, Player second) {
        ClashTeam firstTeam = plugin.getTeamManager().getTeamOf(first.getUniqueId());
        ClashTeam secondTeam = plugin.getTeamManager().getTeamOf(second.getUniqueId());
        return firstTeam != null && secondTeam != null && firstTeam.getId().equals(secondTeam.getId());
    }

    /**
     * Conceal the boost firework entity for every player outside the launcher's team.
     */
    private void hideLaunchFireworkFromOpponents(Player flyer, Firework firework) {
        if (flyer == null || firework == null) return;
        // Only acts while the flyer is in stealth. The flyer and their teammates keep seeing the
        // firework.
        if (!launchStealthActive.contains(flyer.getUniqueId())) return;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!viewer.equals(flyer) && !sameTeam(viewer, flyer)) {
                viewer.hideEntity(plugin, firework);
            }
        }
    }

    /**
     * Searches a 5-block box around the flyer for firework entities attached to them.
     */
    private void hideAttachedBoostFireworks(Player flyer) {
        for (Entity nearby : flyer.getNearbyEntities(5.0D, 5.0D, 5.0D)) {
            if (nearby instanceof Firework firework && flyer.equals(firework.getAttachedTo())) {
                hideLaunchFireworkFromOpponents(flyer, firework);
            }
        }
    }

    /**
     * Starts at most one countdown per player, and only for a tracked, unfinished flight that has
     * left the island.
     */
    private void scheduleLandingRemoval(Player player) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        if (landingRemovalTasks.containsKey(id) || completedFlights.contains(id)) return;
        if (!launchBoundaryLeft.contains(id) || !hasEventGlider(id)) return;
        // Grace is clamped to 0..60 seconds, and 0 completes the landing at once. With the default
        // of 10, the player sees 10 immediately, then 9 down to 1 once per second, and the tenth
        // run completes the landing.
        int grace = Math.max(0, Math.min(60, plugin.getConfig().getInt("glider.landing-grace-seconds", 10)));
        if (grace <= 0) {
            completeLanding(player);
            return;
        }
        landingCountdownRemaining.put(id, grace);
        sendLandingCountdown(player, grace);
        // The one-element array lets the lambda reach its own task handle, which is assigned only
        // after runTaskTimer returns. The first run comes 20 ticks later.
        BukkitTask[] ref = new BukkitTask[1];
        ref[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // If the player goes offline, loses the glider, completes the flight or has the island
            // flag cleared, the countdown stops without a message.
            if (!player.isOnline() || !hasEventGlider(id) || completedFlights.contains(id)
                    || !launchBoundaryLeft.contains(id)) {
                cancelLandingRemoval(id);
                return;
            }
            boolean airborne = !player.isOnGround() || player.isGliding() || player.getFallDistance() > 0.1F;
            if (airborne) {
                if (cancelLandingRemoval(id)) {
                    player.sendActionBar(Component.text("Landetimer abgebrochen - Gleitschirm bleibt aktiv."));
                }
                return;
            }
            int remaining = landingCountdownRemaining.getOrDefault(id, grace) - 1;
            if (remaining <= 0) {
                landingCountdownRemaining.remove(id);
                // The map entry is removed only if it still holds this task, so a newer countdown
                // for the same player is not dropped. The task then cancels itself before
                // completing.
                BukkitTask self = ref[0];
                if (self != null) {
                    landingRemovalTasks.remove(id, self);
                    self.cancel();
                }
                completeLanding(player);
                return;
            }
            landingCountdownRemaining.put(id, remaining);
            sendLandingCountdown(player, remaining);
        }, 20L, 20L);
        landingRemovalTasks.put(id, ref[0]);
    }

    private void sendLandingCountdown(Player player, int seconds) {
        player.sendActionBar(Component.text("Landung: Gleitschirm wird in " + seconds + "s entfernt - Abheben bricht ab."));
    }

    /**
     * Finishes the flight by landing; the player cannot receive another glider until the
     * next protection round.
     */
    private void completeLanding(Player player) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        if (!hasEventGlider(id)) return;
        // Marking the flight completed first blocks every give path for this player until a new
        // round or their death clears the mark.
        completedFlights.add(id);
        landingCountdownRemaining.remove(id);
        cancelLandingRemoval(id);
        removeGlider(player);
        player.sendActionBar(Component.text("Flug abgeschlossen - Gleitschirm kann in diesem Startschutz nicht erneut erhalten werden."));
    }

    /**
     * Returns true only when a running task was cancelled. Callers use this to decide whether to
     * tell the player that the timer stopped.
     */
    private boolean cancelLandingRemoval(UUID id) {
        landingCountdownRemaining.remove(id);
        BukkitTask task = landingRemovalTasks.remove(id);
        if (task != null) {
            task.cancel();
            return true;
        }
        return false;
    }

    private void cancelAllLandingRemovalTasks() {
        for (BukkitTask task : new ArrayList<>(landingRemovalTasks.values())) {
            if (task != null) task.cancel();
        }
        landingRemovalTasks.clear();
        landingCountdownRemaining.clear();
    }

    /**
     * Silently removes a tracked glider, or any tagged elytra or rocket still on the player.
     */
    private void removeTemporaryItemsOutsideProtection(Player player) {
        if (hasEventGlider(player.getUniqueId())
                || isEventGlider(player.getInventory().getChestplate())
                || containsEventRocket(player.getInventory())) {
            removeGlider(player, false);
        }
    }

    /**
     * Works on the first tagged rocket stack it finds. Once that stack drops below 16 it is set
     * back to 64. When no stack exists, the remembered slot is reused if it is free or holds
     * rockets. Otherwise the first empty slot is used, or, in a full inventory, the configured
     * preferred hotbar slot clamped to 0..8.
     */
    private void ensureRocketSupply(Player player) {
        if (player == null || !hasEventGlider(player.getUniqueId())) return;
        PlayerInventory inventory = player.getInventory();
        int existing = findEventRocketSlot(inventory);
        if (existing >= 0) {
            rocketSlots.put(player.getUniqueId(), existing);
            ItemStack rockets = inventory.getItem(existing);
            if (rockets != null && rockets.getAmount() < 16) {
                rockets.setAmount(64);
            }
            return;
        }

        UUID id = player.getUniqueId();
        int slot = rocketSlots.getOrDefault(id, -1);
        if (slot < 0 || slot >= inventory.getStorageContents().length
                || !isEmpty(inventory.getItem(slot)) && !isEventRocket(inventory.getItem(slot))) {
            int empty = inventory.firstEmpty();
            slot = empty >= 0 ? empty : Math.max(0, Math.min(8, plugin.getConfig().getInt("glider.rocket-preferred-slot", 7)));
        }
        ItemStack old = inventory.getItem(slot);
        // A displaced item is saved only when none is already pending, so the item first replaced
        // is the one given back.
        if (old != null && old.getType() != Material.AIR && !isEventRocket(old) && !oldRocketSlotItems.containsKey(id)) {
            oldRocketSlotItems.put(id, old.clone());
        }
        rocketSlots.put(id, slot);
        inventory.setItem(slot, createEventRocketStack());
    }

    /**
     * Flight power is clamped to 1..3. The rocketKey tag is what isEventRocket and the inventory
     * locks look for.
     */
    private ItemStack createEventRocketStack() {
        ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET, 64);
        ItemMeta raw = rocket.getItemMeta();
        if (raw instanceof FireworkMeta meta) {
            int flight = Math.max(1, Math.min(3, plugin.getConfig().getInt("glider.rocket-flight-power", 1)));
            meta.setPower(flight);
            meta.setDisplayName(TextUtil.color(plugin.getConfig().getString("glider.rocket-name", "&bEvent-Raketen")));
            meta.setLore(TextUtil.colorList(plugin.getConfig().getStringList("glider.rocket-lore")));
            meta.getPersistentDataContainer().set(rocketKey, PersistentDataType.BYTE, (byte) 1);
            rocket.setItemMeta(meta);
        }
        return rocket;
    }

    /**
     * Clears every tagged rocket from storage. The displaced item then goes back to its old slot
     * if that slot is empty, else into any free space, and whatever does not fit is dropped at the
     * player's feet.
     */
    private void removeEventRocketsAndRestoreSlot(Player player) {
        UUID id = player.getUniqueId();
        PlayerInventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getStorageContents().length; i++) {
            if (isEventRocket(inventory.getItem(i))) {
                inventory.setItem(i, null);
            }
        }
        Integer slot = rocketSlots.remove(id);
        ItemStack previous = oldRocketSlotItems.remove(id);
        if (previous == null) return;
        if (slot != null && slot >= 0 && slot < inventory.getStorageContents().length && isEmpty(inventory.getItem(slot))) {
            inventory.setItem(slot, previous);
        } else {
            Map<Integer, ItemStack> leftovers = inventory.addItem(previous);
            for (ItemStack leftover : leftovers.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            }
        }
    }

    /**
     * Returns the first storage slot holding a tagged rocket, or -1 when there is none.
     */
    private int findEventRocketSlot(PlayerInventory inventory) {
        for (int i = 0; i < inventory.getStorageContents().length; i++) {
            if (isEventRocket(inventory.getItem(i))) return i;
        }
        return -1;
    }

    private boolean containsEventRocket(PlayerInventory inventory) {
        return findEventRocketSlot(inventory) >= 0;
    }

    private boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType() == Material.AIR;
    }

    /**
     * Needs both the right material and the tag, so a renamed rocket without the tag does not
     * match.
     */
    public boolean isEventRocket(ItemStack stack) {
        if (stack == null || stack.getType() != Material.FIREWORK_ROCKET) return false;
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(rocketKey, PersistentDataType.BYTE);
    }

    public boolean isEventGlider(ItemStack stack) {
        if (stack == null || stack.getType() != Material.ELYTRA) return false;
        ItemMeta meta = stack.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(gliderKey, PersistentDataType.BYTE);
    }

    /**
     * MONITOR with ignoreCancelled reacts only to boosts that went through. The new firework is
     * hidden from opponents while the flyer is in stealth.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onElytraBoost(PlayerElytraBoostEvent event) {
        Player flyer = event.getPlayer();
        if (isEventRocket(event.getItemStack()) && launchStealthActive.contains(flyer.getUniqueId())) {
            hideLaunchFireworkFromOpponents(flyer, event.getFirework());
        }
    }

    /**
     * Starting to glide cancels a countdown. On stopping, the check is deferred to the next tick,
     * and the countdown starts only if the player is then on the ground outside the island.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onToggleGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player) || !hasEventGlider(player.getUniqueId())) return;
        UUID id = player.getUniqueId();
        if (event.isGliding()) {
            airborneFlights.add(id);
            cancelLandingRemoval(id);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline() || !hasEventGlider(id)) {
                    return;
                }
                if (player.isOnGround() && launchBoundaryLeft.contains(id)) {
                    scheduleLandingRemoval(player);
                }
            });
        }
    }

    /**
     * Cancels any drop of a tagged item, and runs even for events that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrop(PlayerDropItemEvent event) {
        if (isEventRocket(event.getItemDrop().getItemStack()) || isEventGlider(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    /**
     * Blocks clicks on a tagged item, clicks while carrying one, and number-key swaps that involve
     * one.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (isEventRocket(event.getCurrentItem()) || isEventRocket(event.getCursor())
                || isEventGlider(event.getCurrentItem()) || isEventGlider(event.getCursor())) {
            event.setCancelled(true);
            return;
        }
        // getHotbarButton is -1 unless a number key was used. The swapped hotbar item sits in
        // neither the clicked slot nor the cursor, so it is checked separately.
        int hotbarButton = event.getHotbarButton();
        if (hotbarButton >= 0 && event.getWhoClicked() instanceof Player player) {
            ItemStack hotbar = player.getInventory().getItem(hotbarButton);
            if (isEventRocket(hotbar) || isEventGlider(hotbar)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * A drag spreads the item that was on the cursor, so the old cursor is the item that is
     * checked.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (isEventRocket(event.getOldCursor()) || isEventGlider(event.getOldCursor())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at LOWEST priority, before other quit listeners. removeGlider is called for every
     * quitting player, so tagged items are taken off before the player leaves.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Remember an unfinished protection flight so the same player can resume it after
        // reconnecting.
        if (plugin.getPhaseManager().isProtectionPhase()
                && hasEventGlider(id)
                && !completedFlights.contains(id)) {
            reconnectFlightPending.add(id);
        }
        removeGlider(player, false);
    }

    /**
     * Runs two ticks after the join. The cases are tried in order: resume a pending protection
     * flight, re-track a tagged elytra still worn during protection or MAIN, or strip the items
     * when no glider is allowed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            UUID id = player.getUniqueId();
            // Apply the current launch stealth of other flyers to the joining viewer.
            syncLaunchVisibilityForViewer(player);
            if (plugin.getPhaseManager().isProtectionPhase()
                    && reconnectFlightPending.remove(id)
                    && !completedFlights.contains(id)) {
                // Restore the interrupted launch without toggling gliding.
                giveLateArrivalGlider(player);
                updateLaunchBoundaryState(player);
                return;
            }
            if ((plugin.getPhaseManager().isProtectionPhase()
                    || plugin.getPhaseManager().getCurrentPhase() == EventPhase.MAIN)
                    && isEventGlider(player.getInventory().getChestplate())) {
                // Re-track a glider the player still wears after reconnecting.
                if (!plugin.getPhaseManager().isProtectionPhase()) {
                    // Outside protection, this mark is what keeps isGliderAllowed true on later
                    // moves. During protection the phase alone allows the glider.
                    lateArrivalFlights.add(player.getUniqueId());
                }
                // A fresh start time restarts the max-seconds window.
                gliderStartTimes.put(player.getUniqueId(), System.currentTimeMillis());
                ensureRocketSupply(player);
                return;
            }
            if (!isGliderAllowed(player.getUniqueId())) {
                removeTemporaryItemsOutsideProtection(player);
            }
        }, 2L);
    }

    /**
     * Tagged items never leave the body as drops. When the inventory is lost, the displaced
     * chestplate and slot item are added to the drops instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID id = player.getUniqueId();
        // Launch stealth must not outlive the flight.
        deactivateLaunchStealth(player);
        // These are temporary round items and are never dropped.
        Iterator<ItemStack> dropIterator = event.getDrops().iterator();
        while (dropIterator.hasNext()) {
            ItemStack drop = dropIterator.next();
            if (isEventRocket(drop) || isEventGlider(drop)) {
                dropIterator.remove();
            }
        }
        // With keepInventory the items stay on the player, so the normal removal puts the old
        // chestplate and slot item back. The flight ends with the death, as below.
        if (event.getKeepInventory()) {
            // Clearing completedFlights here and in the branch below lets the player get a glider
            // again after respawning in the same round.
            removeGlider(player, false);
            launchBoundaryLeft.remove(id);
            completedFlights.remove(id);
            return;
        }

        // Without keepInventory the inventory drops instead of being restored, so the saved items
        // go into the drops, and the tracking is cleared here directly rather than through
        // removeGlider.
        ItemStack oldChest = oldChestItems.remove(id);
        ItemStack oldRocketSlot = oldRocketSlotItems.remove(id);
        if (oldChest != null) {
            event.getDrops().add(oldChest);
        }
        if (oldRocketSlot != null) {
            event.getDrops().add(oldRocketSlot);
        }
        rocketSlots.remove(id);
        gliderStartTimes.remove(id);
        lateArrivalFlights.remove(id);
        airborneFlights.remove(id);
        launchBoundaryLeft.remove(id);
        completedFlights.remove(id);
        reconnectFlightPending.remove(id);
        launchStealthActive.remove(id);
        cancelLandingRemoval(id);
    }

    /**
     * Removes event-only flight items for an inspection and captures enough local state to
     * restore an active glider afterwards.
     */
    public InspectionGliderState suspendForInspection(Player player) {
        // Without a tracked glider, only gliding and stray rockets are cleared. With one, the
        // start time and gliding state are captured before removeGlider erases them, so the order
        // of these steps matters.
        if (player == null) {
            return InspectionGliderState.inactive();
        }
        UUID id = player.getUniqueId();
        if (!hasEventGlider(id)) {
            player.setGliding(false);
            removeEventRocketsAndRestoreSlot(player);
            return InspectionGliderState.inactive();
        }

        InspectionGliderState state = new InspectionGliderState(true,
                gliderStartTimes.getOrDefault(id, System.currentTimeMillis()),
                player.isGliding());
        removeGlider(player, false);
        return state;
    }

    /**
     * Rebuilds the glider after inspection, unless gliders are disabled, restricted to a phase
     * that is not active, or the flight time has already expired.
     */
    public void restoreAfterInspection(Player player, InspectionGliderState state) {
        if (player == null || state == null || !state.active() || !player.isOnline()) {
            return;
        }
        if (!plugin.getConfig().getBoolean("glider.enabled", true)) {
            return;
        }
        // Unlike isGliderAllowed, the phase-only check here accepts only the protection phase, so
        // late arrivals and MAIN-phase flyers are not restored.
        if (plugin.getConfig().getBoolean("glider.phase-only", true)
                && !plugin.getPhaseManager().isProtectionPhase()) {
            return;
        }

        int maxSeconds = plugin.getConfig().getInt("glider.max-seconds", 0);
        if (maxSeconds > 0 && System.currentTimeMillis() - state.startedAt() > maxSeconds * 1000L) {
            return;
        }
        // Passes the saved start time so the flight keeps its original age. Gliding is switched
        // back on only if the player was gliding when suspended, and no chat message is sent.
        giveGlider(player, false, state.startedAt(), state.wasGliding());
    }

    /**
     * Tracking depends on gliderStartTimes alone, not on what the player is wearing.
     */
    public boolean hasEventGlider(UUID uuid) {
        return uuid != null && gliderStartTimes.containsKey(uuid);
    }

    /**
     * Snapshot passed from suspendForInspection to restoreAfterInspection. An inactive state means
     * nothing is restored.
     */
    public record InspectionGliderState(boolean active, long startedAt, boolean wasGliding) {

        public static InspectionGliderState inactive() {
            return new InspectionGliderState(false, 0L, false);
        }
    }
}
