// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration that is saved to and loaded from a file. */
public abstract class FileConfiguration extends MemoryConfiguration {

    /** Writes the configuration as UTF-8, creating missing parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    abstract String saveToString();
}
