// Stand-in server for this project: creates the entity implementation for an API entity type.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrowableProjectile;
import org.bukkit.entity.Vehicle;
import org.bukkit.inventory.ItemStack;

public final class StandInEntities {

    private static final Map<Class<?>, BiFunction<StandInWorld, Location, StandInEntity>> FACTORIES = Map.ofEntries(
            Map.entry(Entity.class, StandInEntity::new),
            Map.entry(LivingEntity.class, StandInLivingEntity::new),
            Map.entry(ArmorStand.class, StandInArmorStand::new),
            Map.entry(Display.class, StandInBlockDisplay::new),
            Map.entry(BlockDisplay.class, StandInBlockDisplay::new),
            Map.entry(EnderCrystal.class, StandInEnderCrystal::new),
            Map.entry(Projectile.class, StandInEnderPearl::new),
            Map.entry(ThrowableProjectile.class, StandInEnderPearl::new),
            Map.entry(EnderPearl.class, StandInEnderPearl::new),
            Map.entry(Firework.class, StandInFirework::new),
            Map.entry(Item.class, (w, l) -> new StandInItem(w, l, new ItemStack(Material.AIR))),
            Map.entry(LightningStrike.class, StandInLightningStrike::new),
            Map.entry(Mob.class, StandInMob::new),
            Map.entry(Enemy.class, StandInMob::new),
            Map.entry(Vehicle.class, StandInVehicle::new),
            Map.entry(Hanging.class, StandInHanging::new));

    // Mob types that are monsters (Enemy); any other type spawns as a plain living entity.
    private static final Set<String> MONSTERS = Set.of("ZOMBIE", "HUSK", "DROWNED", "ZOMBIE_VILLAGER", "SKELETON",
            "STRAY", "WITHER_SKELETON", "BOGGED", "CREEPER", "SPIDER", "CAVE_SPIDER", "ENDERMAN", "ENDERMITE", "SILVERFISH",
            "WITCH", "SLIME", "MAGMA_CUBE", "PHANTOM", "PILLAGER", "VINDICATOR", "EVOKER", "RAVAGER", "VEX", "BLAZE",
            "GHAST", "GUARDIAN", "ELDER_GUARDIAN", "SHULKER", "PIGLIN_BRUTE", "HOGLIN", "ZOGLIN", "BREEZE", "WARDEN");

    private StandInEntities() {
    }

    /** A mob of the named type (ZOMBIE, COW, ...); the caller adds it to the world. */
    public static StandInLivingEntity createMob(String type, StandInWorld world, Location loc) {
        StandInLivingEntity mob = MONSTERS.contains(type) ? new StandInMob(world, loc) : new StandInLivingEntity(world, loc);
        mob.kind = type;
        return mob;
    }

    /** A new entity of the given API type; the caller adds it to the world. */
    public static <T extends Entity> T create(Class<T> type, StandInWorld world, Location loc) {
        BiFunction<StandInWorld, Location, StandInEntity> factory = FACTORIES.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("No stand-in entity for " + type.getName());
        }
        return type.cast(factory.apply(world, loc));
    }

    /** A dropped item holding the stack; the caller adds it to the world. */
    public static Item createItem(StandInWorld world, Location loc, ItemStack stack) {
        return new StandInItem(world, loc, stack);
    }

    /** A boat or minecart. */
    public static class StandInVehicle extends StandInEntity implements Vehicle {

        public StandInVehicle(StandInWorld world, Location loc) {
            super(world, loc);
            width = 1.375D;
            height = 0.5625D;
        }
    }

    /** A painting or item frame. */
    public static class StandInHanging extends StandInEntity implements Hanging {

        public StandInHanging(StandInWorld world, Location loc) {
            super(world, loc);
            width = 0.5D;
            height = 0.5D;
            onGround = false;
        }
    }
}
