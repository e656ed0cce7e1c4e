// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.server;

/** A client pings the server list; handlers may change the MOTD. */
public class ServerListPingEvent extends ServerEvent {

    private String motd;
    private final int numPlayers;
    private final int maxPlayers;

    public ServerListPingEvent(String motd, int numPlayers, int maxPlayers) {
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }
}
