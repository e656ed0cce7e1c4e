// Stand-in of the Paper/WorldEdit API, written for this project.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's game profile. */
public interface PlayerProfile {

    UUID getId();
}
