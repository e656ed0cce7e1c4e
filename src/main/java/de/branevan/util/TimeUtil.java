/*
 * Declares an empty utility class with no fields or methods.
 */
package de.branevan.util;

public class TimeUtil {
}
