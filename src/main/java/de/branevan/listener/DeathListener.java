/*
 * Declares an empty listener class with no fields or methods.
 */
package de.branevan.listener;

public class DeathListener {
}
