// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    void setDisplayName(String name);

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... flags);
}
