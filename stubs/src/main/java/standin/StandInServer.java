// Stand-in server for this project: the server itself, its players and the actions players take.
package standin;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;
import io.papermc.paper.event.connection.PlayerConnectionValidateLoginEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {

    private static final long SEED = 1_21L;
    private static StandInServer instance;

    private record Known(String name, boolean op) {
    }

    private final File folder;
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInScoreboardManager scoreboardManager = new StandInScoreboardManager();
    private final StandInConsoleSender console = new StandInConsoleSender();
    private final Logger logger = createLogger();
    private final List<StandInWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    // Players who joined once: uuid -> name and op, kept in <folder>/usercache.yml.
    private final Map<UUID, Known> known = new LinkedHashMap<>();
    private final Map<UUID, ItemStack> cursors = new HashMap<>();
    private volatile String motd = "A Minecraft Server";
    private volatile boolean stopping;
    private volatile boolean stopped;
    private long ticks;

    private StandInServer(File folder) {
        this.folder = folder;
    }

    public static StandInServer get() {
        return instance;
    }

    /** Starts the server with its primary world, then loads and enables the plug-in. */
    public static StandInServer start(File serverFolder, File pluginJarOrClassesDir, boolean withWorldEdit) {
        serverFolder.mkdirs();
        StandInServer server = new StandInServer(serverFolder);
        instance = server;
        Bukkit.setServer(server);
        server.loadKnown();
        server.worlds.add(new StandInWorld("world", new File(serverFolder, "world"), SEED));
        server.worlds.add(new StandInWorld("world_the_end", new File(serverFolder, "world_the_end"), SEED));
        if (withWorldEdit) {
            server.pluginManager.addPlugin(new HostPlugin("WorldEdit"));
        }
        String name = pluginName(pluginJarOrClassesDir);
        JavaPlugin plugin = JavaPluginLoader.load(pluginJarOrClassesDir, new File(serverFolder, "plugins/" + name));
        JavaPluginLoader.enable(plugin);
        Out.line("[LOG] INFO Done");
        return server;
    }

    private static String pluginName(File source) {
        try (InputStream stream = openPluginYml(source)) {
            Map<String, Object> yml = new Yaml().load(stream);
            return String.valueOf(yml.get("name"));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("No readable plugin.yml in " + source, e);
        }
    }

    private static InputStream openPluginYml(File source) throws IOException {
        if (source.isDirectory()) {
            return Files.newInputStream(new File(source, "plugin.yml").toPath());
        }
        try (JarFile jar = new JarFile(source)) {
            return new java.io.ByteArrayInputStream(jar.getInputStream(jar.getJarEntry("plugin.yml")).readAllBytes());
        }
    }

    private static Logger createLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Out.line("[LOG] " + record.getLevel().getName() + " " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // --- the server's parts ---

    public File folder() {
        return folder;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    public StandInScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public StandInConsoleSender getConsoleSender() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    public List<StandInWorld> worlds() {
        return worlds;
    }

    public StandInWorld primaryWorld() {
        return worlds.get(0);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public World getWorld(UUID uid) {
        for (StandInWorld world : worlds) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public File getWorldContainer() {
        return folder;
    }

    public void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    /** One server tick: due tasks, world time, border damage, and a requested stop at its end. */
    public void tick() {
        scheduler.tick();
        boolean borderHurts = ++ticks % 10 == 0;
        for (StandInWorld world : worlds) {
            world.tick();
            if (borderHurts) {
                borderDamage(world);
            }
        }
        if (stopping && !stopped) {
            stop();
        }
    }

    /** Living entities outside the border take damage; their hurt time lets it land every 10 ticks. */
    private void borderDamage(StandInWorld world) {
        StandInWorldBorder border = (StandInWorldBorder) world.getWorldBorder();
        for (StandInEntity entity : world.entities()) {
            double outside = border.distanceOutside(entity.location.getX(), entity.location.getZ());
            boolean immune = entity instanceof Player p
                    && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR);
            if (outside > 0 && entity instanceof StandInLivingEntity && !immune) {
                // Any distance past the line hurts, by 0.2 per block with at least 1, so 3 blocks
                // out gives 1.0 and 20 blocks out 4.0; the game by default spares the first 5
                // blocks past the border.
                damage(entity, new EntityDamageEvent(entity, EntityDamageEvent.DamageCause.WORLD_BORDER, Math.max(1.0D, outside * 0.2D)));
            }
        }
    }

    @Override
    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getMaxPlayers() {
        // Always 20 here, whereas Bukkit returns the max-players value set in server.properties.
        return 20;
    }

    public double getAverageTickTime() {
        return scheduler.averageTickMillis();
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted here; Bukkit throws IllegalArgumentException unless the size is a
        // multiple of 9 between 9 and 54.
        return new StandInInventory(owner, size, title);
    }

    public int broadcast(Component message) {
        return broadcastMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public int broadcastMessage(String message) {
        // Only prints the line and counts every online player as a recipient; Bukkit sends the
        // message to each player holding the broadcast permission and counts those recipients.
        Out.line("[BROADCAST] " + message);
        return players.size();
    }

    // --- players ---

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A fixed copy taken now; Bukkit documents this collection as a view backed by the server
        // that reflects later joins and quits.
        return List.copyOf(players);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        Known entry = known.get(id);
        return entry == null ? new StandInOfflinePlayer(id, null, false, false)
                : new StandInOfflinePlayer(id, entry.name(), entry.op(), true);
    }

    public synchronized OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Map.Entry<UUID, Known> entry : known.entrySet()) {
            if (entry.getValue().name().equalsIgnoreCase(name)) {
                return new StandInOfflinePlayer(entry.getKey(), entry.getValue().name(), entry.getValue().op(), true);
            }
        }
        // No profile is ever looked up online: an unseen name gets the offline-mode UUID, whereas
        // Bukkit notes this call may make a blocking web request for the UUID.
        return new StandInOfflinePlayer(offlineId(name), name, false, false);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized UUID knownId(String name) {
        for (Map.Entry<UUID, Known> entry : known.entrySet()) {
            if (entry.getValue().name().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadKnown() {
        File file = new File(folder, "usercache.yml");
        if (!file.isFile()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Map<String, Object>> data = new Yaml().load(reader);
            if (data != null) {
                data.forEach((id, values) -> known.put(UUID.fromString(id),
                        new Known(String.valueOf(values.get("name")), Boolean.TRUE.equals(values.get("op")))));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void saveKnown() {
        Map<String, Map<String, Object>> data = new LinkedHashMap<>();
        known.forEach((id, entry) -> data.put(id.toString(), Map.of("name", entry.name(), "op", entry.op())));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(new File(folder, "usercache.yml").toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(data, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A client logs in: login validation, then the join at the world spawn. Null if refused. */
    public StandInPlayer join(String name, boolean op) {
        // Joining under a name already online hands back that player; the real server instead
        // disconnects the older session.
        Player already = getPlayerExact(name);
        if (already != null) {
            return (StandInPlayer) already;
        }
        UUID knownId = knownId(name);
        UUID id = knownId != null ? knownId : offlineId(name);
        PlayerConnectionValidateLoginEvent login =
                new PlayerConnectionValidateLoginEvent(new StandInConnection(new StandInProfile(id, name)));
        callEvent(login);
        if (!login.isAllowed()) {
            Out.line("[" + name + "] kick: " + LegacyComponentSerializer.legacySection().serialize(login.kickMessage()));
            return null;
        }
        StandInWorld world = primaryWorld();
        StandInPlayer player = new StandInPlayer(this, id, name, world, world.getSpawnLocation());
        synchronized (this) {
            // Played-before and op come from this stub's usercache.yml, whereas the real server
            // keeps ops in ops.json and tells played-before from saved player data.
            player.setPlayedBefore(knownId != null);
            player.setOp(op || (knownId != null && known.get(knownId).op()));
            known.put(id, new Known(name, player.isOp()));
            saveKnown();
        }
        players.add(player);
        world.addEntity(player);
        Out.line("[LOG] INFO " + name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        if (player.isOnline()) {
            sendCommands(player);
        }
        return player;
    }

    /** Sends the player the commands they may use, each also as "plugin:name", as the command tree. */
    private void sendCommands(Player player) {
        // Only plug-in commands are listed; the real server also sends the vanilla and Bukkit
        // commands the player may use.
        List<String> commands = new ArrayList<>();
        for (Plugin plugin : pluginManager.getPlugins()) {
            for (PluginCommand command : JavaPluginLoader.commands(plugin)) {
                if (command.getPermission() == null || player.hasPermission(command.getPermission())) {
                    for (String name : commandNames(command)) {
                        commands.add(name);
                        commands.add(plugin.getName().toLowerCase() + ":" + name);
                    }
                }
            }
        }
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(player, commands);
        callEvent(event);
        Out.line("[" + player.getName() + "] commands: " + String.join(", ", event.getCommands()));
    }

    private static List<String> commandNames(PluginCommand command) {
        List<String> names = new ArrayList<>(List.of(command.getName()));
        names.addAll(command.getAliases());
        return names;
    }

    public void quit(Player player) {
        removePlayer((StandInPlayer) player, null);
    }

    /** The player leaves (quit or kick): PlayerQuitEvent, then gone from the server and its world. */
    public void removePlayer(StandInPlayer player, String reason) {
        if (!players.contains(player)) {
            return;
        }
        Out.line("[LOG] INFO " + player.getName() + " left the game" + (reason == null ? "" : " (" + reason + ")"));
        callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
        player.closeInventory();
        cursors.remove(player.getUniqueId());
        ((StandInWorld) player.getWorld()).removeEntity(player);
    }

    /** A command typed by a player (without the slash). */
    public void command(Player player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        Out.line("[LOG] INFO " + player.getName() + " issued server command: " + event.getMessage());
        dispatchCommand(player, event.getMessage().substring(1));
    }

    /** A chat line: the event runs on its own thread as in Paper; this waits for it. */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        Thread thread = new Thread(() -> callEvent(event), "Async Chat Thread");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!event.isCancelled()) {
            // Prints the message as typed: a message, format or recipient list changed by a
            // handler is not applied, while Bukkit sends the formatted, changed message to the
            // event's recipients.
            Out.line("[" + player.getName() + "] chat> " + message);
        }
    }

    /** A click into the open view; left and right click both swap cursor and slot. */
    public void click(Player player, int rawSlot, boolean right) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = cursors.get(player.getUniqueId());
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, right, -1, cursor);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        Inventory top = view.getTopInventory();
        Inventory inventory = top;
        int slot = rawSlot;
        if (rawSlot >= top.getSize()) {
            inventory = player.getInventory();
            slot = rawSlot - top.getSize();
            slot = slot < 27 ? slot + 9 : slot - 27;
        }
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        ItemStack current = inventory.getItem(slot);
        inventory.setItem(slot, cursor);
        if (current == null || current.getType().isAir()) {
            cursors.remove(player.getUniqueId());
        } else {
            cursors.put(player.getUniqueId(), current);
        }
    }

    /** A shift-click: the clicked stack moves to the first free slot of the other inventory. */
    public void shiftClick(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, false, -1, cursors.get(player.getUniqueId()));
        callEvent(event);
        ItemStack current = event.getCurrentItem();
        if (event.isCancelled() || current == null) {
            return;
        }
        Inventory top = view.getTopInventory();
        Inventory target = rawSlot < top.getSize() ? player.getInventory() : top;
        // Only an empty slot is taken, scanning from slot 0, and nothing moves when none is free;
        // the game first tops up matching partial stacks.
        for (int slot = 0; slot < target.getSize(); slot++) {
            if (target.getItem(slot) == null) {
                target.setItem(slot, current.clone());
                current.setAmount(0);
                return;
            }
        }
    }

    /** Closes the open menu; an item on the cursor goes back into the inventory. */
    public void closeMenu(Player player) {
        player.closeInventory();
        ItemStack cursor = cursors.remove(player.getUniqueId());
        if (cursor != null) {
            // What addItem cannot fit is not kept; the game drops such leftovers at the player's
            // feet.
            player.getInventory().addItem(cursor);
        }
    }

    /** A move: PlayerMoveEvent, then fall distance, ground and a landing's fall damage. */
    public void move(Player player, Location to) {
        StandInPlayer p = (StandInPlayer) player;
        Location from = p.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(p, from, to.clone());
        callEvent(event);
        // A cancelled move puts the player back; a teleport by a handler wins over the move.
        if (event.isCancelled() || event.getTo() == null || !p.getLocation().equals(from)) {
            return;
        }
        Location target = event.getTo();
        p.moveTo(target);
        Block below = target.getWorld().getBlockAt(target.getBlockX(),
                (int) Math.floor(target.getY() - 0.001D), target.getBlockZ());
        p.onGround = below.getType().isSolid() && target.getY() - Math.floor(target.getY()) < 0.001D;
        double drop = from.getY() - target.getY();
        if (!p.onGround) {
            if (drop > 0 && !p.isFlying()) {
                p.setFallDistance((float) (p.getFallDistance() + drop));
            }
            return;
        }
        // Landing ends a glide, as the client reports it.
        if (p.isGliding()) {
            EntityToggleGlideEvent glide = new EntityToggleGlideEvent(p, false);
            callEvent(glide);
            if (!glide.isCancelled()) p.setGliding(false);
        }
        float fallen = p.getFallDistance() + (float) Math.max(0, drop);
        p.setFallDistance(0);
        if (fallen > 3 && p.getGameMode() != GameMode.CREATIVE && p.getGameMode() != GameMode.SPECTATOR) {
            // The damage is the plain distance past 3 blocks, so a 5.5-block fall costs 2.5; the
            // game rounds it up to whole points and lowers it for enchantments and effects.
            damage(p, new EntityDamageEvent(p, EntityDamageEvent.DamageCause.FALL, fallen - 3));
        }
    }

    public void breakBlock(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (!event.isCancelled()) {
            // The broken block yields no drops or experience here, whatever the event says; on the
            // real server it drops its items and the event's experience.
            block.setType(Material.AIR, true);
        }
    }

    /** The block is placed first and reverted if the event is cancelled, as in the game. */
    public void placeBlock(Player player, int x, int y, int z, Material type) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        Material replaced = block.getType();
        // No item is taken from the player's hand for the placement, unlike in the game.
        block.setType(type, true);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        callEvent(event);
        if (event.isCancelled()) {
            block.setType(replaced, true);
        }
    }

    public void hit(Entity attacker, Entity victim, double amount) {
        damage(victim, new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
    }

    /** Fires the damage event and applies it; a player at no health dies. */
    public void damage(Entity victim, EntityDamageEvent event) {
        callEvent(event);
        if (event.isCancelled() || !(victim instanceof StandInLivingEntity living)) {
            return;
        }
        living.setLastDamageCause(event);
        // The raw damage goes straight off health: no armor, effects or invulnerability ticks
        // reduce it as in the game.
        living.setHealth(living.getHealth() - event.getDamage());
        if (living.getHealth() > 0) {
            return;
        }
        if (living instanceof StandInPlayer player) {
            Player killer = event instanceof EntityDamageByEntityEvent byEntity
                    && byEntity.getDamager() instanceof Player p ? p : null;
            die(player, killer);
        } else {
            // A mob at no health is simply removed, without the EntityDeathEvent or drops of the
            // real server.
            living.remove();
        }
    }

    /** Death with the inventory as drops, then the respawn at the world spawn. */
    public void die(Player player, Player killer) {
        StandInPlayer p = (StandInPlayer) player;
        p.setKiller(killer);
        p.setHealth(0);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) {
                drops.add(item);
            }
        }
        String message = killer == null ? p.getName() + " died" : p.getName() + " was slain by " + killer.getName();
        PlayerDeathEvent event = new PlayerDeathEvent(p, drops, message);
        event.setKeepInventory(Boolean.TRUE.equals(p.getWorld().getGameRuleValue(GameRules.KEEP_INVENTORY)));
        callEvent(event);
        Out.line("[LOG] INFO " + event.getDeathMessage());
        if (!event.getKeepInventory()) {
            p.getInventory().clear();
            for (ItemStack drop : event.getDrops()) {
                p.getWorld().dropItemNaturally(p.getLocation(), drop);
            }
        }
        if (!p.isOnline()) {
            return;
        }
        // Respawn comes at once, without waiting for the client's respawn request, always at the
        // primary world's spawn, ignoring a bed or respawn anchor, and health is set to 20
        // whatever the maximum.
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(p, primaryWorld().getSpawnLocation(), false, false);
        callEvent(respawn);
        p.setHealth(20);
        p.setFallDistance(0);
        p.setFireTicks(0);
        p.setKiller(null);
        p.moveTo(respawn.getRespawnLocation());
    }

    /** Throws a pearl that lands on the target block, then teleports the thrower there. */
    public void throwPearl(Player player, Location target) {
        World world = player.getWorld();
        EnderPearl pearl = world.spawn(player.getLocation().add(0, 1.62, 0), EnderPearl.class);
        ((StandInEnderPearl) pearl).setShooter(player);
        Block hit = target.getBlock().getType().isSolid() ? target.getBlock() : target.getBlock().getRelative(BlockFace.DOWN);
        Location landing = new Location(world, target.getX(), hit.getY() + 1, target.getZ(),
                player.getLocation().getYaw(), player.getLocation().getPitch());
        ((StandInEnderPearl) pearl).moveTo(landing);
        ProjectileHitEvent event = new ProjectileHitEvent(pearl, hit, BlockFace.UP);
        callEvent(event);
        pearl.remove();
        if (event.isCancelled() || !player.isOnline()) {
            return;
        }
        if (player.teleport(landing, PlayerTeleportEvent.TeleportCause.ENDER_PEARL)
                && player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR) {
            damage(player, new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, 5));
        }
    }

    /** Drops the whole stack of a slot; a cancelled drop puts it back. */
    public void drop(Player player, int slot) {
        ItemStack stack = player.getInventory().getItem(slot);
        if (stack == null || stack.getType().isAir()) {
            return;
        }
        player.getInventory().setItem(slot, null);
        Item item = player.getWorld().dropItemNaturally(player.getLocation(), stack);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, item);
        callEvent(event);
        if (event.isCancelled()) {
            if (item.isValid()) {
                item.remove();
            }
            player.getInventory().setItem(slot, stack);
        }
    }

    /** A mob is about to spawn for this reason; it joins the world unless the event is cancelled. Null if refused. */
    public StandInLivingEntity spawnMob(String type, Location at, CreatureSpawnEvent.SpawnReason reason) {
        StandInLivingEntity mob = StandInEntities.createMob(type, (StandInWorld) at.getWorld(), at);
        CreatureSpawnEvent event = new CreatureSpawnEvent(mob, reason);
        callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        ((StandInWorld) at.getWorld()).addEntity(mob);
        return mob;
    }

    /** The mob picks the player as its target; true if it was allowed. */
    public boolean target(StandInMob mob, Player player) {
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(mob, player);
        callEvent(event);
        if (!event.isCancelled()) {
            mob.setTarget(player);
        }
        return !event.isCancelled();
    }

    /**
     * An end crystal (power 6) or TNT (power 4) explodes: the players within 6 blocks take damage from it, then the
     * blocks within radius 4 or 3 go, but those the event drops from its list, or all if it is cancelled.
     */
    public void explode(Location at, boolean crystal) {
        StandInWorld world = (StandInWorld) at.getWorld();
        StandInEntity source = crystal ? new StandInEnderCrystal(world, at) : new StandInEntity(world, at);
        source.kind = crystal ? "END_CRYSTAL" : "TNT";
        world.addEntity(source);
        int power = crystal ? 6 : 4;
        for (StandInPlayer player : players) {
            double distance = player.getWorld() == world ? Math.sqrt(player.getLocation().distanceSquared(at)) : Double.MAX_VALUE;
            if (distance <= 6) {
                // The game's formula at full exposure: a crystal 3 blocks away gives impact 1 -
                // 3/12 = 0.75 and (0.5625 + 0.75) * 7 * 6 + 1 ≈ 56.1. Unlike the game, only
                // players are hit, blocks in between shield nothing, armor is ignored and the
                // reach is 6 blocks for both instead of twice the power.
                double impact = 1 - distance / (2 * power);
                damage(player, new EntityDamageByEntityEvent(source, player, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION,
                        (impact * impact + impact) * 7 * power + 1));
            }
        }
        int radius = crystal ? 4 : 3;
        List<Block> blocks = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = world.getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                    // Every non-air block in the sphere counts, whatever its blast resistance; the
                    // game traces rays and spares resistant blocks such as obsidian.
                    if (x * x + y * y + z * z <= radius * radius && !block.getType().isAir()) {
                        blocks.add(block);
                    }
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(source, blocks);
        callEvent(event);
        if (!event.isCancelled()) {
            event.blockList().forEach(block -> block.setType(Material.AIR, true));
        }
        source.remove();
    }

    /** The player steps into a portal to the target world's spawn; moved there unless cancelled. */
    public void portal(Player player, World target) {
        PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), target.getSpawnLocation(),
                PlayerTeleportEvent.TeleportCause.END_PORTAL);
        callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) {
            ((StandInPlayer) player).arrive(event.getTo());
        }
    }

    /** The player's food level drops by one unless the event is cancelled. */
    public void hunger(Player player) {
        FoodLevelChangeEvent event = new FoodLevelChangeEvent(player);
        callEvent(event);
        if (!event.isCancelled()) {
            // The new level is always one less, ignoring a level a handler sets on the event,
            // which the real server applies.
            player.setFoodLevel(Math.max(0, player.getFoodLevel() - 1));
        }
    }

    /** An item into the player's first free slot. */
    public void give(Player player, ItemStack item) {
        int slot = player.getInventory().firstEmpty();
        if (slot < 0) {
            throw new IllegalArgumentException("Inventar von " + player.getName() + " ist voll");
        }
        player.getInventory().setItem(slot, item);
    }

    /** A gliding player boosts with the first rocket stack; one rocket is used unless the event is cancelled. */
    public void boost(Player player) {
        ItemStack rocket = null;
        for (int slot = 0; slot < 36 && rocket == null; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            rocket = item != null && item.getType() == Material.FIREWORK_ROCKET ? item : null;
        }
        if (!player.isGliding() || rocket == null) {
            throw new IllegalArgumentException(player.getName() + " gleitet nicht oder hat keine Rakete");
        }
        StandInFirework firework = (StandInFirework) player.getWorld().spawn(player.getLocation(), Firework.class);
        firework.setAttachedTo(player);
        PlayerElytraBoostEvent event = new PlayerElytraBoostEvent(player, rocket, firework);
        callEvent(event);
        if (event.isCancelled()) {
            firework.remove();
        } else {
            // One rocket is always used when not cancelled; Paper's event can also be told not to
            // consume it, which is not checked here.
            rocket.setAmount(rocket.getAmount() - 1);
        }
    }

    /** A server-list ping; prints the MOTD lines and the player count. */
    public void ping() {
        ServerListPingEvent event = new ServerListPingEvent(motd);
        callEvent(event);
        // The printed maximum is the fixed 20, not a maximum a handler sets on the event, which
        // the real server sends.
        Out.line("[PING] " + String.valueOf(event.getMotd()).replace("\n", " / ")
                + " (" + players.size() + "/" + getMaxPlayers() + ")");
    }

    // --- commands ---

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        String[] parts = line.split("\\s+");
        String label = parts[0].toLowerCase();
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        if (label.equals("stop")) {
            shutdown();
            return true;
        }
        if (label.equals("restart")) {
            restart();
            return true;
        }
        if (label.equals("save-all")) {
            worlds.forEach(StandInWorld::save);
            Out.line("[LOG] INFO Saved the game");
            return true;
        }
        PluginCommand command = findCommand(label);
        if (command == null) {
            sender.sendMessage("Unbekannter Befehl: " + label);
            return false;
        }
        try {
            command.execute(sender, label.substring(label.indexOf(':') + 1), args);
        } catch (Throwable throwable) {
            Out.line("[LOG] SEVERE Unhandled exception executing command '" + line + "'");
            StandInPluginManager.logStack("SEVERE", throwable);
        }
        return true;
    }

    /** A plug-in command by name or alias, also as "plugin:name". */
    private PluginCommand findCommand(String label) {
        String prefix = null;
        String name = label;
        int colon = label.indexOf(':');
        if (colon >= 0) {
            prefix = label.substring(0, colon);
            name = label.substring(colon + 1);
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (prefix != null && !plugin.getName().equalsIgnoreCase(prefix)) {
                continue;
            }
            for (PluginCommand command : JavaPluginLoader.commands(plugin)) {
                if (command.getName().equalsIgnoreCase(name) || command.getAliases().contains(name)) {
                    return command;
                }
            }
        }
        return null;
    }

    // --- stopping ---

    public boolean isStopping() {
        return stopping;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Asks for a stop at the end of the current tick, as the game does. */
    public void shutdown() {
        stopping = true;
    }

    /** Runs the restart script of spigot.yml when the JVM ends (as Paper does), then stops. */
    @SuppressWarnings("unchecked")
    public void restart() {
        String script = "./start.sh";
        File spigot = new File(folder, "spigot.yml");
        if (spigot.isFile()) {
            try (Reader reader = Files.newBufferedReader(spigot.toPath(), StandardCharsets.UTF_8)) {
                Map<String, Object> data = new Yaml().load(reader);
                Object settings = data == null ? null : data.get("settings");
                if (settings instanceof Map<?, ?> map && map.get("restart-script") != null) {
                    script = String.valueOf(map.get("restart-script"));
                }
            } catch (IOException | RuntimeException e) {
                Out.line("[LOG] WARNING Could not read spigot.yml: " + e.getMessage());
            }
        }
        File file = new File(script).isAbsolute() ? new File(script) : new File(folder, script);
        if (file.isFile()) {
            Out.line("[LOG] INFO Attempting to restart with " + script);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("sh", file.getAbsolutePath()).directory(folder)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }));
        } else {
            Out.line("[LOG] WARNING Startup script '" + script + "' does not exist! Stopping server.");
        }
        shutdown();
    }

    /** Disables the plug-ins, kicks the players, cancels what is left and saves the worlds. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopping = true;
        Out.line("[LOG] INFO Stopping server");
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            if (plugins[i] instanceof JavaPlugin javaPlugin) {
                JavaPluginLoader.disable(javaPlugin);
            } else if (plugins[i] instanceof HostPlugin host) {
                host.setEnabled(false);
            }
            scheduler.cancelAll(plugins[i]);
        }
        for (StandInPlayer player : players) {
            player.kickPlayer("Server closed");
        }
        worlds.forEach(StandInWorld::save);
        stopped = true;
    }
}
