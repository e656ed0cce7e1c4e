/*
 * Declares an empty public class in the cube package.
 */
package de.branevan.cube;

public class CubePosition {
}
