// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.entity;

import net.kyori.adventure.key.Key;
import org.bukkit.Color;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** An entity with health, attributes and potion effects. */
public interface LivingEntity extends Entity, ProjectileSource {

    AttributeInstance getAttribute(Attribute attribute);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    boolean isGliding();

    void setGliding(boolean gliding);

    Player getKiller();

    EntityDamageEvent getLastDamageCause();

    void setCanPickupItems(boolean pickup);

    void setCollidable(boolean collidable);

    void setRemoveWhenFarAway(boolean remove);

    void setWaypointStyle(Key style);

    void setWaypointColor(Color color);
}
