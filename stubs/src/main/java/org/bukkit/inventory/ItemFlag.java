// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES,
    HIDE_ADDITIONAL_TOOLTIP
}
