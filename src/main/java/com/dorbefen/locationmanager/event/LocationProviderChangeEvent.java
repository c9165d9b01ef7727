/*
 * Immutable snapshot of provider state: an overall enabled flag plus separate gps and network
 * flags, all set once in the constructor.
 */
package com.dorbefen.locationmanager.event;

/** The state of the device's location providers. */
public final class LocationProviderChangeEvent {
    public final boolean enabled;
    public final boolean gps;
    public final boolean network;

    public LocationProviderChangeEvent(boolean enabled, boolean gps, boolean network) {
        this.enabled = enabled;
        this.gps = gps;
        this.network = network;
    }
}
