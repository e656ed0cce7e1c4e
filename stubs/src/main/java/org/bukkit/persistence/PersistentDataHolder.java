// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
