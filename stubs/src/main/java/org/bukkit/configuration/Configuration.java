// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.configuration;

/** The root section; its defaults answer paths that have no value. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);
}
