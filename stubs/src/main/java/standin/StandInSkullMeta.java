// Stand-in server for this project: meta of player heads (owner).
package standin;

import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private OfflinePlayer owner;

    public StandInSkullMeta() {
    }

    private StandInSkullMeta(StandInSkullMeta other) {
        super(other);
        owner = other.owner;
    }

    @Override
    public StandInSkullMeta copy() {
        return new StandInSkullMeta(this);
    }

    public OfflinePlayer owner() {
        return owner;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((StandInSkullMeta) o).owner, owner);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(owner);
    }

    @Override
    public String toString() {
        return super.toString() + ", owner=" + (owner == null ? null : owner.getName());
    }
}
