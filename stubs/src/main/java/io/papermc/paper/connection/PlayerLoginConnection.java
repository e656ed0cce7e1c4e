// Stand-in of the Paper/WorldEdit API, written for this project.
package io.papermc.paper.connection;

import com.destroystokyo.paper.profile.PlayerProfile;

/** A connection in the login phase. */
public interface PlayerLoginConnection extends PlayerConnection {

    PlayerProfile getAuthenticatedProfile();

    PlayerProfile getUnsafeProfile();
}
