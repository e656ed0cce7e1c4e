// Stand-in server for this project: item meta (name, lore, flags, persistent data), copied on every hand-over.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private final List<String> lore = new ArrayList<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final StandInPersistentDataContainer data;

    public StandInItemMeta() {
        data = new StandInPersistentDataContainer();
    }

    protected StandInItemMeta(StandInItemMeta other) {
        displayName = other.displayName;
        lore.addAll(other.lore);
        flags.addAll(other.flags);
        data = other.data.copy();
    }

    // The meta type a fresh stack of this material carries.
    public static StandInItemMeta forMaterial(Material type) {
        return switch (type) {
            case FIREWORK_ROCKET -> new StandInFireworkMeta();
            case PLAYER_HEAD -> new StandInSkullMeta();
            case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS -> new StandInLeatherArmorMeta();
            default -> new StandInItemMeta();
        };
    }

    public StandInItemMeta copy() {
        return new StandInItemMeta(this);
    }

    public boolean isEmpty() {
        return displayName == null && lore.isEmpty() && flags.isEmpty() && data.isEmpty();
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<String> getLore() {
        // With no lore set this gives an empty list, where the server's meta gives null.
        return List.copyOf(lore);
    }

    public Set<ItemFlag> flags() {
        return Set.copyOf(flags);
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore.clear();
        if (lore != null) {
            this.lore.addAll(lore);
        }
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        this.flags.addAll(List.of(flags));
    }

    @Override
    public StandInPersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && m.lore.equals(lore) && m.flags.equals(flags) && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, data);
    }

    @Override
    public String toString() {
        return "name=" + displayName + ", lore=" + lore + ", flags=" + flags + ", data=" + data;
    }
}
