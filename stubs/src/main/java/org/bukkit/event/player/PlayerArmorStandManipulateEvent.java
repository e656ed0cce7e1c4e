// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;

/** A player takes or puts an item on an armour stand. */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {

    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clickedEntity) {
        super(who, clickedEntity);
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) super.getRightClicked();
    }
}
