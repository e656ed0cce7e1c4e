// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of a configuration: insertion-ordered values, nested sections for dotted paths. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    /** Constructor of the root (a MemoryConfiguration). */
    protected MemorySection() {
        this.root = null;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root();
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    private MemoryConfiguration root() {
        return root != null ? root : (MemoryConfiguration) this;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? raw(path) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return raw(path) != null;
    }

    @Override
    public void set(String path, Object value) {
        // The separator is always '.', whereas Bukkit reads it from the root's options.
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.values.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(section, parts[i]);
                section.values.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(key);
        } else if (value instanceof MemorySection other) {
            section.values.put(key, section.child(key, other.toPlainMap()));
        } else if (value instanceof Map<?, ?> map) {
            section.values.put(key, section.child(key, map));
        } else {
            section.values.put(key, value);
        }
    }

    private MemorySection child(String key, Map<?, ?> map) {
        MemorySection child = new MemorySection(this, key);
        child.putAll(map);
        return child;
    }

    private void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) values.put(key, child(key, nested));
            else if (value != null) values.put(key, value);
        }
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection section) {
                for (String sub : section.getKeys(true)) keys.add(entry.getKey() + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section, Bukkit creates and returns a new empty section at
        // this path in this configuration; this stub returns the defaults' own section and creates
        // nothing.
        Object value = raw(path);
        if (value == null) value = defaultValue(path);
        return value instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return text(get(path), null);
    }

    @Override
    public String getString(String path, String def) {
        return text(raw(path), def);
    }

    @Override
    public int getInt(String path) {
        return (int) number(get(path), 0);
    }

    @Override
    public int getInt(String path, int def) {
        return (int) number(raw(path), def);
    }

    @Override
    public long getLong(String path, long def) {
        Object value = raw(path);
        if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
        return (long) number(value, def);
    }

    @Override
    public double getDouble(String path, double def) {
        return number(raw(path), def);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return raw(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                String text = text(element, null);
                if (text != null) result.add(text);
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Character c) result.add((int) c);
                else if (element instanceof Number || element instanceof String) {
                    double value = number(element, Double.NaN);
                    if (!Double.isNaN(value)) result.add((int) value);
                }
            }
        }
        return result;
    }

    /** The plain nested maps of this section, as written to a file. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof MemorySection section ? section.toPlainMap() : value));
        return map;
    }

    /** Replaces every value by the given nested maps (maps become sections). */
    protected void fromPlainMap(Map<?, ?> map) {
        values.clear();
        putAll(map);
    }

    private Object get(String path) {
        Object value = raw(path);
        return value != null ? value : defaultValue(path);
    }

    /** The real value at the path, ignoring defaults. */
    private Object raw(String path) {
        String[] parts = path.split("\\.");
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof MemorySection next)) return null;
            section = next;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    private Object defaultValue(String path) {
        Configuration defaults = root().defaults;
        if (!(defaults instanceof MemorySection section)) return null;
        return section.raw(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /**
     * Bukkit's getString turns any non-null value into its toString; here a list or section gives
     * the default instead, which is null for getString(path).
     */
    private static String text(Object value, String def) {
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character)
            return value.toString();
        return def;
    }

    /** Bukkit-style number coercion: any Number, or a numeric String. */
    private static double number(Object value, double def) {
        // Bukkit's getInt, getLong and getDouble return the default for a String value; here a
        // numeric String such as "12" is parsed instead.
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }
}
