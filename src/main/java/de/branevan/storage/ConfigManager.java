/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package de.branevan.storage;

public class ConfigManager {
}
