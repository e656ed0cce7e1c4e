// Stand-in server for this project: an entity's attribute with its base value.
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/**
 * Holds only a base value; Bukkit's AttributeInstance also applies modifiers to it.
 */
public class StandInAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public StandInAttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Attribute attribute() {
        return attribute;
    }

    @Override
    public double getBaseValue() {
        return baseValue;
    }

    @Override
    public void setBaseValue(double value) {
        this.baseValue = value;
    }
}
