/*
 * Lists the outcomes of adding, removing or moving a player between teams.
 */
package de.branevan.team;

public enum TeamAssignResult {
    ADDED,
    REMOVED,
    TEAM_FULL,
    TEAM_NOT_FOUND,
    PLAYER_NOT_FOUND
}
