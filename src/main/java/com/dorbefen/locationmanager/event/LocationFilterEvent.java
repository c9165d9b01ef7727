/*
 * Immutable pair of a location and the filter's verdict; the Kotlin view wraps the location as a
 * LocationEvent.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

/** A location judged by the location filter, and whether it was accepted. */
public final class LocationFilterEvent {
    public final TSLocation location;
    public final boolean accepted;

    public LocationFilterEvent(TSLocation location, boolean accepted) {
        this.location = location;
        this.accepted = accepted;
    }
}
