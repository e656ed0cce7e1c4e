/*
 * Collects one free-text chat answer per player after a menu prompt and turns it into a
 * player-pool change, a manual server-list description or a schedule time. Each begin method
 * stores a pending entry keyed by the player's UUID, closes the inventory and prints instructions.
 * The player's next chat message consumes that entry, the message is cancelled so other players
 * don't see it, and it is handed to the main thread for handling. Adding a player resolves the
 * name in this order: online players, then known offline players, then an HTTP profile lookup that
 * runs off the main thread. After handling or cancelling, the player is sent back to the menu that
 * matches the input type.
 */
package de.branevan.input;

import de.branevan.BraneVanPlugin;
import de.branevan.util.TextUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class ChatInputManager implements Listener {
    /**
     * Layout for absolute schedule times such as "2026-08-03 12:00"; parseTimeInput also uses it
     * to write parsed input back out in the same layout.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Must match the whole string: 3 to 16 letters, digits or underscores, so "Steve_1" passes
     * while "ab" and "a-b" fail.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]{3,16}$");
    /**
     * Reads the 32-digit undashed hex id straight from the JSON body with a regex instead of a
     * JSON parser; only the first match is used.
     */
    private static final Pattern MOJANG_ID_PATTERN = Pattern.compile("\"id\"\\s*:\\s*\"([a-fA-F0-9]{32})\"");
    /**
     * Captures the first quoted "name" value in the response body.
     */
    private static final Pattern MOJANG_NAME_PATTERN = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");

    private final BraneVanPlugin plugin;
    /**
     * One client is shared by all lookups; the 4-second limit covers only connecting, and each
     * request sets its own 6-second timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4))
            .build();
    // Prompts are opened on the main thread while chat answers arrive on the async chat thread.
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<>();

    public ChatInputManager(BraneVanPlugin plugin) { this.plugin = plugin; }

    /**
     * A null player gives false instead of throwing.
     */
    public boolean hasPendingInput(Player player) {
        return player != null && pendingInputs.containsKey(player.getUniqueId());
    }

    public void beginAddPlayer(Player player) {
        // A new prompt replaces any prompt already pending for this player; path and display name
        // are empty because adding does not read them.
        pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.ADD_PLAYER, "", ""));
        player.closeInventory();
        player.sendMessage(TextUtil.color("&aSchreibe jetzt den Minecraft-Namen in den Chat."));
        player.sendMessage(TextUtil.color("&7Der Spieler wird nur in den Spielerpool gelegt."));
        player.sendMessage(TextUtil.color("&7Der Name wird gegen echte Minecraft-Accounts geprueft."));
        player.sendMessage(TextUtil.color("&7Abbrechen mit: &ccancel"));
    }

    public void beginRemovePlayer(Player player) {
        pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.REMOVE_PLAYER, "", ""));
        player.closeInventory();
        player.sendMessage(TextUtil.color("&cSchreibe jetzt den Namen des Spielers, der entfernt werden soll."));
        player.sendMessage(TextUtil.color("&7Er wird aus dem Spielerpool und aus allen Teams entfernt."));
        player.sendMessage(TextUtil.color("&7Abbrechen mit: &ccancel"));
    }

    /**
     * Registers no pending input; it only points the player to the team detail menu, where pooled
     * players are added by clicking their heads.
     */
    public void beginAddPlayerToTeam(Player player, String teamId) {
        player.sendMessage(TextUtil.color("&eNeue Spieler werden zuerst im Spielerpool aufgenommen."));
        player.sendMessage(TextUtil.color("&7Klicke danach im Team-Menue auf den Kopf des Spielers."));
        plugin.getAdminMenuManager().openTeamDetail(player, teamId);
    }

    public void beginManualMotdInput(Player player) {
        // The "MOTD" display name is stored, but handleManualMotd does not read it.
        pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.MANUAL_MOTD, "", "MOTD"));
        player.closeInventory();
        player.sendTitle(TextUtil.color("&6MOTD eingeben"), TextUtil.color("&7Chat oeffnen und Text schreiben"), 5, 60, 10);
        player.sendMessage(TextUtil.color("&aSchreibe jetzt die manuelle Serverbeschreibung in den Chat."));
        player.sendMessage(TextUtil.color("&7Zwei Zeilen: &fZeile 1 | Zeile 2"));
        player.sendMessage(TextUtil.color("&7Farbcodes koennen mit & benutzt werden."));
        player.sendMessage(TextUtil.color("&7Abbrechen mit: &ccancel"));
    }

    public void beginScheduleInput(Player player, String configPath, String displayName) {
        // configPath is the config key later passed to setScheduleValue; displayName is only shown
        // in messages.
        pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.SCHEDULE, configPath, displayName));
        player.closeInventory();
        player.sendMessage(TextUtil.color("&aSchreibe jetzt Datum und Uhrzeit fuer &f" + displayName + "&a in den Chat."));
        player.sendMessage(TextUtil.color("&7Format: &f2026-08-03 12:00"));
        player.sendMessage(TextUtil.color("&7Relativ geht auch: &fin 10m, in 2h, in 3d"));
        player.sendMessage(TextUtil.color("&7Relative Zeiten beginnen erst nach abgeschlossener Generierung, Neustart und Serverfreigabe."));
        player.sendMessage(TextUtil.color("&7Feste Datum/Uhrzeiten laufen auch bei Offlinezeit weiter."));
        player.sendMessage(TextUtil.color("&7Abbrechen mit: &ccancel"));
    }


    /**
     * Same prompt as beginScheduleInput, but the answer is checked by validateFutureSchedule and
     * also marks the setup step as configured.
     */
    public void beginWizardScheduleInput(Player player, String configPath, String displayName) {
        pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.WIZARD_SCHEDULE, configPath, displayName));
        player.closeInventory();
        player.sendMessage(TextUtil.color("&aSchreibe jetzt Datum und Uhrzeit fuer &f" + displayName + "&a in den Chat."));
        player.sendMessage(TextUtil.color("&7Format: &f2026-08-03 12:00"));
        player.sendMessage(TextUtil.color("&7Relativ geht auch: &fin 30m, in 2h, in 3d"));
        player.sendMessage(TextUtil.color("&7Relative Zeiten beginnen erst nach abgeschlossener Generierung und Serverfreigabe."));
        player.sendMessage(TextUtil.color("&7Feste Datum/Uhrzeiten laufen auch bei Offlinezeit weiter."));
        player.sendMessage(TextUtil.color("&7Abbrechen mit: &ccancel"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // remove rather than get, so exactly one message consumes the prompt and a second message
        // sent quickly is ordinary chat; players with no pending input chat unchanged.
        PendingInput input = pendingInputs.remove(event.getPlayer().getUniqueId());
        if (input == null) return;
        event.setCancelled(true);
        Player player = event.getPlayer();
        String message = event.getMessage().trim();
        // The handler touches config, inventories and other managers, so it runs as a main-thread
        // task rather than on the async chat thread.
        Bukkit.getScheduler().runTask(plugin, () -> handleInput(player, input, message));
    }

    private void handleInput(Player player, PendingInput input, String message) {
        // Either cancel word, in any letter case, ends the prompt and returns to the menu without
        // changing anything.
        if (message.equalsIgnoreCase("cancel") || message.equalsIgnoreCase("abbrechen")) {
            player.sendMessage(TextUtil.color("&cEingabe abgebrochen."));
            reopen(player, input);
            return;
        }

        if (input.type() == InputType.ADD_PLAYER) {
            resolvePlayerAndApply(player, input, message);
        } else if (input.type() == InputType.REMOVE_PLAYER) {
            // The typed text is passed as is, without the username format check that adding uses.
            boolean removed = plugin.getTeamManager().removeRegisteredPlayer(message);
            if (removed) {
                player.sendMessage(TextUtil.color("&aSpieler wurde aus System, Spielerpool und Teams entfernt: &f" + message));
            } else {
                player.sendMessage(TextUtil.color("&cDieser Spieler wurde im System nicht gefunden: &f" + message));
            }
            if (plugin.getSetupWizardManager().isWizardSessionActive(player)) {
                plugin.getSetupWizardManager().open(player);
            } else {
                plugin.getAdminMenuManager().openPlayersListMenu(player);
            }
        } else if (input.type() == InputType.MANUAL_MOTD) {
            handleManualMotd(player, message);
        } else if (input.type() == InputType.SCHEDULE || input.type() == InputType.WIZARD_SCHEDULE) {
            // parseTimeInput returns a normalized string, or null when the text is not recognized.
            String value = parseTimeInput(message);
            if (value == null) {
                player.sendMessage(TextUtil.color("&cUngueltiges Format."));
                player.sendMessage(TextUtil.color("&7Nutze z.B.: &f2026-08-03 12:00"));
                reopen(player, input);
                return;
            }
            // Only wizard input is checked for order and future time; a rejected value leaves the
            // stored schedule untouched and reopens the wizard.
            if (input.type() == InputType.WIZARD_SCHEDULE && !validateFutureSchedule(player, input.configPath(), value)) {
                plugin.getSetupWizardManager().open(player);
                return;
            }
            plugin.getPhaseManager().setScheduleValue(input.configPath(), value);
            if (input.type() == InputType.WIZARD_SCHEDULE) {
                // Takes the last path segment, so "event.schedule.main" sets
                // "setup.schedule-configured.main"; a path without a dot gives -1 + 1 = 0 and uses
                // the whole path.
                String key = input.configPath().substring(input.configPath().lastIndexOf('.') + 1);
                plugin.getConfig().set("setup.schedule-configured." + key, true);
                plugin.saveConfig();
            }
            player.sendMessage(TextUtil.color("&aZeit gespeichert fuer &f" + input.displayName() + "&a: &f" + value));
            if (input.type() == InputType.WIZARD_SCHEDULE) {
                plugin.getSetupWizardManager().open(player);
            } else {
                plugin.getAdminMenuManager().openTimesMenu(player);
            }
        }
    }

    /**
     * The first two lookups run synchronously on the main thread; only a name unknown to the
     * server triggers the remote lookup.
     */
    private void resolvePlayerAndApply(Player requester, PendingInput input, String typedName) {
        if (!USERNAME_PATTERN.matcher(typedName).matches()) {
            requester.sendMessage(TextUtil.color("&cUngueltiger Minecraft-Name. Erlaubt sind 3-16 Zeichen: A-Z, 0-9 und _."));
            reopen(requester, input);
            return;
        }

        Player online = Bukkit.getPlayerExact(typedName);
        if (online != null) {
            // Uses the online player's own name rather than the typed text, so the stored name
            // carries the account's spelling.
            applyResolvedPlayer(requester, input, new ResolvedPlayer(online.getName(), online.getUniqueId()));
            return;
        }

        OfflinePlayer knownOffline = Bukkit.getOfflinePlayer(typedName);
        // getOfflinePlayer returns an object even for names never seen, so only entries with play
        // history and a stored name are accepted.
        if (knownOffline.hasPlayedBefore() && knownOffline.getName() != null) {
            applyResolvedPlayer(requester, input, new ResolvedPlayer(knownOffline.getName(), knownOffline.getUniqueId()));
            return;
        }

        requester.sendMessage(TextUtil.color("&7Pruefe Minecraft-Account bei Mojang/Microsoft: &f" + typedName));
        // The blocking HTTP call runs in an async task, and the result is passed back to the main
        // thread before any manager is touched.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ResolvedPlayer resolved = lookupMojangProfile(typedName);
            Bukkit.getScheduler().runTask(plugin, () -> {
                // If the requester logged out during the lookup, the result is dropped without a
                // message or a change.
                if (!requester.isOnline()) return;
                if (resolved == null) {
                    requester.sendMessage(TextUtil.color("&cSpieler wurde nicht gefunden oder die Mojang-Pruefung ist gerade nicht erreichbar: &f" + typedName));
                    reopen(requester, input);
                    return;
                }
                applyResolvedPlayer(requester, input, resolved);
            });
        });
    }

    /**
     * Stores the name and UUID in the pool, then returns to the wizard if a session is active,
     * otherwise to the player list.
     */
    private void applyResolvedPlayer(Player requester, PendingInput input, ResolvedPlayer resolved) {
        if (input.type() == InputType.ADD_PLAYER) {
            plugin.getTeamManager().addRegisteredPlayer(resolved.name(), resolved.uuid());
            requester.sendMessage(TextUtil.color("&aSpieler in Spielerpool gelegt: &f" + resolved.name()));
            if (plugin.getSetupWizardManager().isWizardSessionActive(requester)) {
                plugin.getSetupWizardManager().open(requester);
            } else {
                plugin.getAdminMenuManager().openPlayersListMenu(requester);
            }
            return;
        }

    }

    private ResolvedPlayer lookupMojangProfile(String name) {
        try {
            // The base URL can be set at "player-pool.profile-lookup-url"; the name is appended
            // after a slash and has already passed USERNAME_PATTERN.
            URI uri = URI.create(plugin.getConfig().getString("player-pool.profile-lookup-url", "https://api.mojang.com/users/profiles/minecraft") + "/" + name);
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(6))
                    .GET()
                    .header("User-Agent", "BraneVan/2.2.1")
                    .build();
            // Blocks until the response arrives or the timeout ends, which is why callers run this
            // method off the main thread.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, for example when no account has that name, counts as not
            // found.
            if (response.statusCode() != 200) return null;
            String body = response.body();
            Matcher idMatcher = MOJANG_ID_PATTERN.matcher(body);
            Matcher nameMatcher = MOJANG_NAME_PATTERN.matcher(body);
            if (!idMatcher.find() || !nameMatcher.find()) return null;
            String rawId = idMatcher.group(1);
            // Inserts dashes in an 8-4-4-4-12 split so UUID.fromString accepts it; for example
            // "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
            UUID uuid = UUID.fromString(rawId.replaceFirst("([a-fA-F0-9]{8})([a-fA-F0-9]{4})([a-fA-F0-9]{4})([a-fA-F0-9]{4})([a-fA-F0-9]{12})", "$1-$2-$3-$4-$5"));
            // The name comes from the response, not from the typed text, so the stored spelling
            // follows the account.
            return new ResolvedPlayer(nameMatcher.group(1), uuid);
        } catch (Exception ex) {
            plugin.getLogger().warning("Minecraft-Spielerpruefung fehlgeschlagen fuer " + name + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns the player to the menu that started the prompt; for add and remove this depends on
     * whether a wizard session is active.
     */
    private void reopen(Player player, PendingInput input) {
        if (input.type() == InputType.ADD_PLAYER || input.type() == InputType.REMOVE_PLAYER) {
            if (plugin.getSetupWizardManager().isWizardSessionActive(player)) {
                plugin.getSetupWizardManager().open(player);
            } else {
                plugin.getAdminMenuManager().openPlayersListMenu(player);
            }
        }
        else if (input.type() == InputType.MANUAL_MOTD) plugin.getAdminMenuManager().openStatusMenu(player);
        else if (input.type() == InputType.WIZARD_SCHEDULE) plugin.getSetupWizardManager().open(player);
        else if (input.type() == InputType.SCHEDULE) plugin.getAdminMenuManager().openTimesMenu(player);
        else plugin.getAdminMenuManager().openTeamsMenu(player);
    }

    /**
     * Accepts a value only if it is more than 30 seconds ahead and fits between its neighbours in
     * the order lobby, protection, main, finale; a path outside that list skips the neighbour
     * checks.
     */
    private boolean validateFutureSchedule(Player player, String path, String value) {
        // One captured instant is used for every comparison, so relative values here and in the
        // neighbouring steps are resolved against the same moment.
        LocalDateTime provisionalNow = LocalDateTime.now();
        LocalDateTime parsed = provisionalScheduleTime(value, provisionalNow);
        if (parsed == null) return false;
        // For example "in 0m" or a fixed time in the past fails, while "in 1m" lands about 60
        // seconds ahead and passes.
        if (!parsed.isAfter(provisionalNow.plusSeconds(30))) {
            player.sendMessage(TextUtil.color("&cDieser Zeitpunkt beziehungsweise Abstand liegt nicht ausreichend in der Zukunft."));
            return false;
        }

        String[] paths = {
            "event.schedule.lobby",
            "event.schedule.protection",
            "event.schedule.main",
            "event.schedule.finale"
        };
        int index = -1;
        for (int i = 0; i < paths.length; i++) {
            if (paths[i].equals(path)) { index = i; break; }
        }
        // Index 0 (lobby) has no predecessor; for main, the value must lie after the protection
        // time.
        if (index > 0) {
            LocalDateTime previous = plugin.getPhaseManager().getProvisionalScheduleTime(paths[index - 1], provisionalNow);
            if (previous != null && !parsed.isAfter(previous)) {
                player.sendMessage(TextUtil.color("&cDieser Zeitpunkt muss nach dem vorherigen Schritt liegen."));
                return false;
            }
        }
        // The last step (finale) has no successor; for main, the value must lie before the finale
        // time.
        if (index >= 0 && index < paths.length - 1) {
            LocalDateTime next = plugin.getPhaseManager().getProvisionalScheduleTime(paths[index + 1], provisionalNow);
            if (next != null && !parsed.isBefore(next)) {
                player.sendMessage(TextUtil.color("&cDieser Zeitpunkt muss vor dem naechsten Schritt liegen."));
                return false;
            }
        }
        return true;
    }

    /**
     * Relative "in N" values are resolved against fixedNow instead of reading the clock again.
     */
    private LocalDateTime provisionalScheduleTime(String value, LocalDateTime fixedNow) {
        return plugin.getPhaseManager().parseProvisionalScheduleTime(value, fixedNow);
    }

    private void handleManualMotd(Player player, String message) {
        // Limit 2 splits only at the first pipe, so "&6Hallo | Welt | x" gives "&6Hallo" and "Welt
        // | x"; without a pipe, the default second line is used.
        String[] parts = message.split("\\|", 2);
        String line1 = parts[0].trim();
        String line2 = parts.length > 1 ? parts[1].trim() : "&7Teams, Cubes, Finale und nur ein Gewinner";
        if (line1.isBlank()) {
            player.sendMessage(TextUtil.color("&cDie erste MOTD-Zeile darf nicht leer sein."));
            plugin.getAdminMenuManager().openStatusMenu(player);
            return;
        }
        // Both flags are switched on so the manual lines take effect, and the config is saved at
        // once.
        plugin.getConfig().set("server-list.dynamic-motd", true);
        plugin.getConfig().set("server-list.manual-motd", true);
        plugin.getConfig().set("server-list.manual-line1", line1);
        plugin.getConfig().set("server-list.manual-line2", line2);
        plugin.saveConfig();
        player.sendMessage(TextUtil.color("&aManuelle MOTD gespeichert."));
        plugin.getAdminMenuManager().openStatusMenu(player);
    }

    /**
     * Normalizes input or returns null: "jetzt" becomes the current time, "IN 10M" becomes "in
     * 10m", and a fixed time is parsed and reformatted.
     */
    private String parseTimeInput(String input) {
        if (input == null || input.isBlank()) return null;
        String text = input.trim();
        // "jetzt" is stored as a fixed time, not as a relative "in 0m".
        if (text.equalsIgnoreCase("jetzt")) return LocalDateTime.now().format(FORMATTER);
        if (text.toLowerCase().startsWith("in ")) {
            String relative = text.substring(3).trim().toLowerCase();
            // At least one digit and a unit letter are needed, so "in m" is rejected.
            if (relative.length() < 2) return null;
            char unit = relative.charAt(relative.length() - 1);
            if (unit != 'm' && unit != 'h' && unit != 'd') return null;
            try {
                // For "in 10m" the text before the unit is "10"; a value like "-5" is rejected
                // below, and numbers too large for a long throw and give null.
                long amount = Long.parseLong(relative.substring(0, relative.length() - 1));
                if (amount < 0) return null;
                return "in " + amount + unit;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        try {
            // The pattern has to match in full, so extra seconds or another layout fail and give
            // null.
            return LocalDateTime.parse(text, FORMATTER).format(FORMATTER);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each value chooses both how the answer is handled and which menu reopens afterwards.
     */
    private enum InputType {
        ADD_PLAYER,
        REMOVE_PLAYER,
        SCHEDULE,
        WIZARD_SCHEDULE,
        MANUAL_MOTD
    }

    /**
     * configPath is empty for every type except SCHEDULE and WIZARD_SCHEDULE.
     */
    private record PendingInput(InputType type, String configPath, String displayName) {}
    private record ResolvedPlayer(String name, UUID uuid) {}
}
