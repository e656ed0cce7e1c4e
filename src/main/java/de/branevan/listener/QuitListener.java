/*
 * Declares an empty class with no members and no listener interface.
 */
package de.branevan.listener;

public class QuitListener {

}
