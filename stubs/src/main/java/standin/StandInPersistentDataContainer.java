// Stand-in server for this project: the persistent data of an item meta, copied with it.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInPersistentDataContainer implements PersistentDataContainer {
    private record Entry(PersistentDataType<?, ?> type, Object value) {
    }

    private final Map<NamespacedKey, Entry> values = new LinkedHashMap<>();

    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        // Stored values are Byte/String, so a shallow copy is a full copy.
        copy.values.putAll(values);
        return copy;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("Schluessel, Typ und Wert duerfen nicht null sein");
        }
        values.put(key, new Entry(type, value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry entry = values.get(key);
        // Matches only the identical type object; Bukkit compares the stored primitive type, so
        // another PersistentDataType with the same primitive counts as present there but not here.
        return entry != null && entry.type() == type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry entry = values.get(key);
        if (entry == null) {
            return null;
        }
        // A value stored under another type cannot be read as this one, as in the game.
        if (entry.type() != type) {
            throw new IllegalArgumentException("Wert unter " + key + " ist " + entry.type() + ", nicht " + type);
        }
        return (C) entry.value();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPersistentDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        values.forEach((key, entry) -> text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(entry.value()));
        return text.append('}').toString();
    }
}
