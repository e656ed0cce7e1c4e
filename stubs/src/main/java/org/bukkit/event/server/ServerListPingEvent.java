// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.server;

/** A client pings the server list; handlers may change the MOTD. */
public class ServerListPingEvent extends ServerEvent {

    private String motd;

    public ServerListPingEvent(String motd) {
        this.motd = motd;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }
}
