// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.configuration;

/** A configuration held in memory. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    Configuration defaults;

    protected MemoryConfiguration() {
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }
}
