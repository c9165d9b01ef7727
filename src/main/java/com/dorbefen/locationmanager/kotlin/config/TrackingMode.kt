/*
 * Maps each mode to the integer kept in config.
 */
package com.dorbefen.locationmanager.kotlin.config

/** What the engine tracks by: location updates, or geofences alone. */
enum class TrackingMode(val value: Int) {
    GEOFENCES(0),
    LOCATION(1);

    companion object {
        /**
         * An unknown value, such as 2, throws NoSuchElementException.
         */
        fun fromValue(value: Int): TrackingMode = entries.first { it.value == value }
    }
}
