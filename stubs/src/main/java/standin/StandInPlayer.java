// Stand-in server for this project: an online player; everything shown to them is printed through Out.
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

public class StandInPlayer extends StandInLivingEntity implements Player {

    private final StandInServer server;
    private final String name;
    private boolean online = true;
    private boolean playedBefore;
    public boolean op;
    public final Set<String> permissions = new HashSet<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    public int ping;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final InventoryView ownView;
    private InventoryView openMenu;
    private final Set<UUID> hidden = new HashSet<>();
    private final Set<UUID> shown = new HashSet<>();
    private final Set<BossBar> bossBars = new HashSet<>();
    /** A shown bar prints again when its text changes, as the client would show it. */
    private final BossBar.Listener barListener = new BossBar.Listener() {
        @Override
        public void bossBarNameChanged(BossBar bar, Component oldName, Component newName) {
            show("bossbar", flat(newName) + " (" + bar.progress() + ")");
        }
    };
    private String playerListName;
    private String playerListHeader = "";
    private String playerListFooter = "";
    private Entity spectatorTarget;
    // Particles received since the console last showed them: "type colour" -> count.
    private final Map<String, Integer> particles = new TreeMap<>();

    public StandInPlayer(StandInServer server, UUID id, String name, StandInWorld world, Location spawn) {
        super(id, world, spawn);
        this.server = server;
        this.name = name;
        this.playerListName = name;
        this.ownView = new StandInInventoryView(inventory, inventory, this, "Crafting");
    }

    private void show(String kind, String text) {
        Out.line("[" + name + "] " + kind + ": " + text);
    }

    private static String flat(Component component) {
        return component == null ? "" : LegacyComponentSerializer.legacySection().serialize(component);
    }

    // --- identity, connection, permissions ---

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean isValid() {
        return online && !isDead();
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Operators pass every check and others only what is in the set; Bukkit also honours each
        // registered permission's default, so an op lacks a permission that defaults to false and
        // anyone gets one that defaults to true.
        return op || permissions.contains(permission);
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public void kick(Component message) {
        kickPlayer(flat(message));
    }

    @Override
    public void kickPlayer(String message) {
        if (!online) {
            return;
        }
        show("kick", message == null ? "" : message);
        server.removePlayer(this, message);
        online = false;
    }

    @Override
    protected double attributeDefault(Attribute attribute) {
        return attribute == Attribute.WAYPOINT_RECEIVE_RANGE || attribute == Attribute.WAYPOINT_TRANSMIT_RANGE ? 6.0E7D : 0.0D;
    }

    // --- movement ---

    @Override
    public boolean teleport(Location loc, PlayerTeleportEvent.TeleportCause cause) {
        if (loc == null) {
            return false;
        }
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), loc.clone(), cause);
        StandInServer.get().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        arrive(event.getTo());
        return true;
    }

    /** Moves the player to the target of a teleport or portal and shows where they arrived. */
    public void arrive(Location to) {
        moveTo(to);
        show("teleport", String.format(Locale.ROOT, "%s %.1f %.1f %.1f",
                world.getName(), location.getX(), location.getY(), location.getZ()));
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null || mode == gameMode) {
            return;
        }
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        StandInServer.get().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        gameMode = mode;
        // Creative and spectator may fly, spectators always do; survival loses flight.
        if (mode == GameMode.SPECTATOR) {
            allowFlight = true;
            flying = true;
        } else if (mode == GameMode.CREATIVE) {
            allowFlight = true;
        } else {
            allowFlight = false;
            flying = false;
        }
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    @Override
    public float getSaturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    public Entity getSpectatorTarget() {
        return spectatorTarget;
    }

    @Override
    public void setSpectatorTarget(Entity entity) {
        spectatorTarget = entity;
    }

    /** True if a solid block's collision shape overlaps the box. */
    @Override
    public boolean wouldCollideUsing(BoundingBox box) {
        // Only block collision shapes are tested; Paper's method also counts entities the box
        // would collide with.
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++) {
            for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY()); y++) {
                for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
                    if (world.getBlockAt(x, y, z).getCollisionShape().overlaps(box.clone().shift(-x, -y, -z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // --- visibility ---

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        // The plug-in argument is ignored, so one showEntity undoes any hide; Bukkit keeps hides
        // per plug-in and shows the entity again only once every plug-in that hid it has shown it.
        shown.remove(entity.getUniqueId());
        hidden.add(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        if (hidden.contains(entity.getUniqueId())) {
            return false;
        }
        return shown.contains(entity.getUniqueId()) || !(entity instanceof StandInEntity e) || e.isVisibleByDefault();
    }

    // --- inventories and menus ---

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory menu) {
        if (openMenu != null) {
            InventoryView replaced = openMenu;
            openMenu = null;
            StandInServer.get().callEvent(new InventoryCloseEvent(replaced));
        }
        if (menu == inventory) {
            return ownView;
        }
        String title = menu instanceof StandInInventory si ? si.title() : "";
        // No InventoryOpenEvent is called, so listeners cannot cancel the opening as they can in
        // Bukkit.
        openMenu = new StandInInventoryView(menu, inventory, this, title);
        show("menu", title + " (" + menu.getSize() + ")");
        for (int slot = 0; slot < menu.getSize(); slot++) {
            ItemStack item = menu instanceof StandInInventory si ? si.getItem(slot) : null;
            if (item != null && !item.getType().isAir()) {
                show("item", "slot " + slot + ": " + describe(item));
            }
        }
        return openMenu;
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String label = item.getType().name();
        List<String> lore = null;
        if (meta instanceof StandInItemMeta m) {
            if (m.getDisplayName() != null && !m.getDisplayName().isEmpty()) {
                label = ChatColor.stripColor(m.getDisplayName());
            }
            lore = m.getLore();
        }
        if (lore == null || lore.isEmpty()) {
            return label;
        }
        return label + " | " + String.join(" / ", lore);
    }

    @Override
    public InventoryView getOpenInventory() {
        return openMenu != null ? openMenu : ownView;
    }

    @Override
    public void closeInventory() {
        if (openMenu == null) {
            return;
        }
        InventoryView closed = openMenu;
        openMenu = null;
        StandInServer.get().callEvent(new InventoryCloseEvent(closed));
    }

    // --- output ---

    @Override
    public void sendMessage(String message) {
        show("chat", message == null ? "" : message);
    }

    @Override
    public void sendMessage(Component message) {
        show("chat", flat(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("actionbar", flat(message));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) {
            show("bossbar", flat(bar.name()) + " (" + bar.progress() + ")");
            bar.addListener(barListener);
        }
    }

    @Override
    public void hideBossBar(BossBar bar) {
        bossBars.remove(bar);
        bar.removeListener(barListener);
    }

    public Set<BossBar> getBossBars() {
        return bossBars;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound", String.valueOf(sound));
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) {
        String key = particle + (data instanceof Particle.DustOptions dust ? " " + dust.getColor() : "");
        particles.merge(key, count, Integer::sum);
    }

    /** The particles received since the last call, counted by type and colour. */
    public Map<String, Integer> takeParticles() {
        Map<String, Integer> taken = new TreeMap<>(particles);
        particles.clear();
        return taken;
    }

    @Override
    public void setPlayerListName(String name) {
        playerListName = name;
    }

    public String getPlayerListName() {
        return playerListName;
    }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        playerListHeader = header;
        playerListFooter = footer;
    }

    public String getPlayerListHeader() {
        return playerListHeader;
    }

    public String getPlayerListFooter() {
        return playerListFooter;
    }
}
