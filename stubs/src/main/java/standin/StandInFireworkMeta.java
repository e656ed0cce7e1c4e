// Stand-in server for this project: meta of firework rockets (power and effects).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

public class StandInFireworkMeta extends StandInItemMeta implements FireworkMeta {
    private int power = 1;
    private final List<FireworkEffect> effects = new ArrayList<>();

    public StandInFireworkMeta() {
    }

    private StandInFireworkMeta(StandInFireworkMeta other) {
        super(other);
        power = other.power;
        effects.addAll(other.effects);
    }

    @Override
    public StandInFireworkMeta copy() {
        return new StandInFireworkMeta(this);
    }

    public int power() {
        return power;
    }

    public List<FireworkEffect> effects() {
        return List.copyOf(effects);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && effects.isEmpty() && power == 1;
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        // A null effect is stored here, where the server's firework meta rejects it with an
        // exception.
        effects.add(effect);
    }

    @Override
    public void setPower(int power) {
        if (power < 0 || power > 255) {
            throw new IllegalArgumentException("Flugdauer ausserhalb 0-255: " + power);
        }
        this.power = power;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((StandInFireworkMeta) o).power == power && ((StandInFireworkMeta) o).effects.equals(effects);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + power;
    }

    @Override
    public String toString() {
        return super.toString() + ", power=" + power + ", effects=" + effects;
    }
}
