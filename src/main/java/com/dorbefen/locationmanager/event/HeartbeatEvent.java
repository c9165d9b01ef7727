/*
 * Immutable holder of a heartbeat's location; the Kotlin view wraps it as a LocationEvent.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

/** A heartbeat while stationary, with the last location. */
public final class HeartbeatEvent {
    public final TSLocation location;

    public HeartbeatEvent(TSLocation location) {
        this.location = location;
    }
}
