/*
 * Holds both identifier lists by reference; the Kotlin view copies them with toList.
 */
package com.dorbefen.locationmanager.event;

import java.util.List;

/** The geofences that monitoring turned on and off. */
public final class GeofencesChangeEvent {
    public final List<String> on;
    public final List<String> off;

    public GeofencesChangeEvent(List<String> on, List<String> off) {
        this.on = on;
        this.off = off;
    }
}
