// Stand-in server for this project: meta of leather armour (dye colour).
package standin;

import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.inventory.meta.LeatherArmorMeta;

public class StandInLeatherArmorMeta extends StandInItemMeta implements LeatherArmorMeta {
    private Color color;

    public StandInLeatherArmorMeta() {
    }

    private StandInLeatherArmorMeta(StandInLeatherArmorMeta other) {
        super(other);
        color = other.color;
    }

    @Override
    public StandInLeatherArmorMeta copy() {
        return new StandInLeatherArmorMeta(this);
    }

    public Color color() {
        // Unset, this gives null, where the server's getColor gives the default leather colour.
        return color;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && color == null;
    }

    @Override
    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((StandInLeatherArmorMeta) o).color, color);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return super.toString() + ", color=" + color;
    }
}
