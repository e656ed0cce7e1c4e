/*
 * Keeps timed event bans in memory, keyed by player UUID, and mirrors them to bans.yml in the
 * world data folder. Each change rewrites the whole file through save(). Every read (count, check,
 * kick text) first calls clearExpired, so expired bans are pruned lazily and that removal is also
 * saved. load() must run before the first read, since the map starts empty and only load() fills
 * it from disk.
 */
package de.branevan.ban;

import de.branevan.BraneVanPlugin;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class BanManager {
    private final BraneVanPlugin plugin;
    private final File file;
    /**
     * One entry per UUID, so adding a ban for an already banned player replaces the old end time
     * and reason.
     */
    private final Map<UUID, EventBan> bans = new HashMap<>();

    /**
     * untilMillis is an epoch time in milliseconds; a ban counts as expired once it is less than
     * or equal to the current time.
     */
    private record EventBan(UUID uuid, String name, long untilMillis, String reason) {
    }

    public BanManager(BraneVanPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getWorldDataFolder(), "bans.yml");
    }

    public void load() {
        // Clearing first makes a reload replace the in-memory state instead of merging with it.
        bans.clear();
        if (!file.exists()) {
            // Saving the empty map creates the file, so the next load finds it.
            save();
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("bans");
        if (section == null) {
            return;
        }

        boolean removedLegacyFinaleAbsenceBan = false;
        for (String uuidText : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidText);
                String name = config.getString("bans." + uuidText + ".name", uuidText.substring(0, 8));
                // A missing end time defaults to 0, which is already past, so the clearExpired
                // call at the end of load discards such entries.
                long until = config.getLong("bans." + uuidText + ".until", 0L);
                String reason = config.getString("bans." + uuidText + ".reason", "Event-Ban");
                // Bans for absence at the finale start are dropped instead of loaded
                if ("Beim Start des Finales nicht anwesend".equalsIgnoreCase(reason)) {
                    // The flag makes load rewrite the file afterwards, so the skipped entries are
                    // gone from disk too.
                    removedLegacyFinaleAbsenceBan = true;
                    continue;
                }
                bans.put(uuid, new EventBan(uuid, name, until, reason));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Ungültige UUID in bans.yml: " + uuidText);
            }
        }

        if (removedLegacyFinaleAbsenceBan) {
            save();
            plugin.getLogger().warning("Versehentliche v45-Bans wegen Abwesenheit beim Finalstart wurden automatisch entfernt.");
        }

        clearExpired();
    }

    public void save() {
        // A fresh config holds only the current map, so removed bans disappear from the file.
        YamlConfiguration config = new YamlConfiguration();
        for (EventBan ban : bans.values()) {
            String path = "bans." + ban.uuid() + ".";
            // The identity line is written for readers of the file; load never reads it back.
            config.set(path + "identity", ban.uuid() + " | " + ban.name());
            config.set(path + "name", ban.name());
            config.set(path + "until", ban.untilMillis());
            config.set(path + "reason", ban.reason());
        }

        try {
            config.save(file);
        } catch (IOException exception) {
            // On a write failure the in-memory bans stay unchanged and only the error is logged.
            plugin.getLogger().log(Level.SEVERE, "bans.yml konnte nicht gespeichert werden.", exception);
        }
    }

    public void addBan(UUID uuid, String name, Duration duration, String reason) {
        if (uuid == null || duration == null) {
            return;
        }
        // The duration is clamped to at least one second, so Duration.ZERO or a negative value
        // still gives now + 1000 ms.
        long until = System.currentTimeMillis() + Math.max(1000L, duration.toMillis());
        bans.put(uuid, new EventBan(uuid, name == null ? uuid.toString().substring(0, 8) : name, until, reason));
        save();
    }

    public boolean removeBan(String nameOrUuid) {
        if (nameOrUuid == null || nameOrUuid.isBlank()) {
            return false;
        }

        String input = nameOrUuid.trim();
        UUID uuid = null;
        try {
            // Text that does not parse as a UUID leaves uuid null and falls through to matching by
            // name.
            uuid = UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
        }

        // A valid UUID with no ban still falls through, so it may yet match a stored name.
        if (uuid != null && bans.remove(uuid) != null) {
            save();
            return true;
        }

        String lower = input.toLowerCase(Locale.ROOT);
        Iterator<Map.Entry<UUID, EventBan>> iterator = bans.entrySet().iterator();
        boolean removed = false;
        while (iterator.hasNext()) {
            EventBan ban = iterator.next().getValue();
            // Names are compared case-insensitively, and every ban with that name is removed, not
            // only the first.
            if (ban.name().toLowerCase(Locale.ROOT).equals(lower)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            save();
        }
        return removed;
    }

    public int clearAll() {
        // The count is taken before any pruning, so it includes bans that have expired but not yet
        // been removed.
        int size = bans.size();
        bans.clear();
        save();
        return size;
    }

    public int getBanCount() {
        clearExpired();
        return bans.size();
    }

    public boolean isBanned(UUID uuid) {
        clearExpired();
        return bans.containsKey(uuid);
    }

    public String getKickMessage(UUID uuid) {
        clearExpired();
        EventBan ban = bans.get(uuid);
        if (ban == null) {
            return "&aDu bist nicht gebannt.";
        }

        // The & codes are colour codes, left for the caller to translate before showing the text.
        return "&c&lCraft CUBE Clash\n"
                + "&7Du bist aktuell vom Event ausgeschlossen.\n\n"
                + "&cGrund: &f" + ban.reason() + "\n"
                + "&eRestzeit: &f" + formatRemaining(ban.untilMillis()) + "\n\n"
                + "&8Ein Admin kann dich mit /cc unban " + ban.name() + " entbannen.";
    }

    public void clearExpired() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        Iterator<Map.Entry<UUID, EventBan>> iterator = bans.entrySet().iterator();
        while (iterator.hasNext()) {
            EventBan ban = iterator.next().getValue();
            if (ban.untilMillis() <= now) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    private String formatRemaining(long untilMillis) {
        // Integer division drops partial seconds; a past end time clamps to 0.
        long seconds = Math.max(0L, (untilMillis - System.currentTimeMillis()) / 1000L);
        long days = seconds / 86400L;
        seconds %= 86400L;
        long hours = seconds / 3600L;
        seconds %= 3600L;
        long minutes = seconds / 60L;
        // Only the two largest units are shown: 90061 s gives "1d 1h", 3700 s gives "1h 1m", and
        // 59 s gives "0m".
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }
}
