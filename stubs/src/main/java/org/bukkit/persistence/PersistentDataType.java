// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() {
        @Override
        public String toString() {
            return "BYTE";
        }
    };
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
        @Override
        public String toString() {
            return "STRING";
        }
    };
}
