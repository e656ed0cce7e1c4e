// Stand-in server for this project: a login connection carrying the client's profile.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.connection.PlayerLoginConnection;

public class StandInConnection implements PlayerLoginConnection {

    private final StandInProfile profile;

    public StandInConnection(StandInProfile profile) {
        this.profile = profile;
    }

    public StandInProfile profile() {
        return profile;
    }

    // Offline stand-in: the profile the client sent counts as authenticated.
    @Override
    public PlayerProfile getAuthenticatedProfile() {
        return profile;
    }

    @Override
    public PlayerProfile getUnsafeProfile() {
        return profile;
    }
}
