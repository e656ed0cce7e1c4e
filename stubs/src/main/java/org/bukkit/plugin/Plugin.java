// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.plugin;

/** A loaded plug-in. */
public interface Plugin {

    /** The plugin.yml name. */
    String getName();

    boolean isEnabled();
}
