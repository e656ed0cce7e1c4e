// Stand-in server for this project: a living entity (health, attributes, potion effects, gliding).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.key.Key;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {

    private double health = 20.0D;
    private final Map<Attribute, StandInAttributeInstance> attributes = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean gliding;
    private Player killer;
    private EntityDamageEvent lastDamageCause;
    private boolean canPickupItems = true;
    private boolean collidable = true;
    private boolean removeWhenFarAway;
    private Key waypointStyle;
    private Color waypointColor;

    public StandInLivingEntity(StandInWorld world, Location loc) {
        super(world, loc);
    }

    protected StandInLivingEntity(UUID id, StandInWorld world, Location loc) {
        super(id, world, loc);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // A negative value is clamped to 0 and no upper bound applies, where the server throws for
        // health below 0 or above the maximum health.
        this.health = Math.max(0.0D, health);
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0.0D;
    }

    /** Base value an attribute starts with on this kind of entity. */
    protected double attributeDefault(Attribute attribute) {
        return 0.0D;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute is created on first request with the base from attributeDefault, 0 here,
        // where the server gives null for one the entity type lacks.
        return attributes.computeIfAbsent(attribute, a -> new StandInAttributeInstance(a, attributeDefault(a)));
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void setLastDamageCause(EntityDamageEvent event) {
        lastDamageCause = event;
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        canPickupItems = pickup;
    }

    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    public Key getWaypointStyle() {
        return waypointStyle;
    }

    @Override
    public void setWaypointStyle(Key style) {
        waypointStyle = style;
    }

    public Color getWaypointColor() {
        return waypointColor;
    }

    @Override
    public void setWaypointColor(Color color) {
        waypointColor = color;
    }
}
