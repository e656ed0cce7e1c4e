// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A tree of values addressed by dotted paths ("a.b.c"). */
public interface ConfigurationSection {

    /** True if the path has a value or a default. */
    boolean contains(String path);

    /** With ignoreDefault, only real values count. */
    boolean contains(String path, boolean ignoreDefault);

    /** True if the path has a real value (defaults do not count). */
    boolean isSet(String path);

    /** Sets a value; null deletes the path, a Map becomes a section. */
    void set(String path, Object value);

    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);

    List<Integer> getIntegerList(String path);
}
