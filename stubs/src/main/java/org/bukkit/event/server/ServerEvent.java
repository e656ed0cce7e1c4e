// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.server;

import org.bukkit.event.Event;

/** Base of server-wide events. */
public abstract class ServerEvent extends Event {
}
