/*
 * The private constructor leaves buildWithTSLocation as the only way to make one, which is how
 * TSLocationManager builds it on delivery.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

/** A location that the engine recorded or fetched. */
public final class LocationEvent {
    public final TSLocation location;

    private LocationEvent(TSLocation location) {
        this.location = location;
    }

    public static LocationEvent buildWithTSLocation(TSLocation location) {
        return new LocationEvent(location);
    }
}
