/*
 * A value snapshot handed out by the Kotlin API; as a data class it compares by value, and copy()
 * makes edited snapshots. EventSubscription has one method, so a lambda can serve as one.
 */
package com.dorbefen.locationmanager.kotlin

import com.dorbefen.locationmanager.kotlin.config.TrackingMode

/** A snapshot of the engine's state. Odometer and its error in metres. */
data class State(
    val enabled: Boolean,
    val isMoving: Boolean,
    val trackingMode: TrackingMode,
    val odometer: Float,
    val odometerError: Float,
    val schedulerEnabled: Boolean,
    val didDeviceReboot: Boolean,
    val didLaunchInBackground: Boolean
)

/** A subscription to the engine; close() ends it. */
fun interface EventSubscription {
    fun close()
}
