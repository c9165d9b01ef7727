/*
 * Immutable holder of one geofence transition; the Kotlin view wraps its location as a
 * LocationEvent, so it reads like any other fix.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

/** A geofence crossed: its identifier, the action (ENTER, EXIT, DWELL) and where. */
public final class GeofenceEvent {
    public final String identifier;
    public final String action;
    public final TSLocation location;

    public GeofenceEvent(String identifier, String action, TSLocation location) {
        this.identifier = identifier;
        this.action = action;
        this.location = location;
    }
}
