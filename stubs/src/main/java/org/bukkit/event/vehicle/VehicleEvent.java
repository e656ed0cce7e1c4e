// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

/** Base of events about a vehicle. */
public abstract class VehicleEvent extends Event {

    protected Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public final Vehicle getVehicle() {
        return vehicle;
    }
}
