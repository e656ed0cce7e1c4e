// Stand-in server for this project: a player profile (UUID and name).
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.UUID;

public class StandInProfile implements PlayerProfile {

    private final UUID id;
    private final String name;

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
