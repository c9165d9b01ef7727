/*
 * Kotlin views over the core event classes. Each reads its core event's fields once, in its
 * constructor, and keeps them as vals. Events that carry a location wrap it in a LocationEvent
 * view, so uuid, fix and odometer read the same way everywhere.
 */
package com.dorbefen.locationmanager.kotlin.events

import android.location.Location
import com.dorbefen.locationmanager.location.TSLocation
import org.json.JSONObject
import com.dorbefen.locationmanager.event.ActivityChangeEvent as CoreActivityChangeEvent
import com.dorbefen.locationmanager.event.AuthorizationEvent as CoreAuthorizationEvent
import com.dorbefen.locationmanager.event.ConnectivityChangeEvent as CoreConnectivityChangeEvent
import com.dorbefen.locationmanager.event.GeofenceEvent as CoreGeofenceEvent
import com.dorbefen.locationmanager.event.GeofencesChangeEvent as CoreGeofencesChangeEvent
import com.dorbefen.locationmanager.event.HeartbeatEvent as CoreHeartbeatEvent
import com.dorbefen.locationmanager.event.HttpEvent as CoreHttpEvent
import com.dorbefen.locationmanager.event.LocationEvent as CoreLocationEvent
import com.dorbefen.locationmanager.event.LocationFilterEvent as CoreLocationFilterEvent
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent as CoreProviderChangeEvent
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent as CorePowerSaveModeChangeEvent

// Read-only views of the engine's events.

class LocationEvent(event: CoreLocationEvent) {
    /**
     * Lets a bare TSLocation, such as a geofence's, be viewed the same way as a posted location
     * event.
     */
    constructor(location: TSLocation) : this(CoreLocationEvent.buildWithTSLocation(location))

    val uuid: String = event.location.uuid
    val location: Location = event.location.location
    val isMoving: Boolean = event.location.isMoving
    val odometer: Float = event.location.odometer
    /**
     * Takes the TSLocation's extras reference at construction; assigning a new extras to the
     * TSLocation later doesn't reach this view.
     */
    val extras: JSONObject? = event.location.extras
}

class HttpEvent(event: CoreHttpEvent) {
    val success: Boolean = event.success
    val status: Int = event.status
    /**
     * Kotlin checks the Java value here, so a null responseText would throw at construction;
     * HttpService always sends text, which is empty when the body stream was null.
     */
    val responseText: String = event.responseText
}

class AuthorizationEvent(event: CoreAuthorizationEvent) {
    val status: Int = event.status
    val response: String = event.response
}

class GeofenceEvent(event: CoreGeofenceEvent) {
    val identifier: String = event.identifier
    val action: String = event.action
    val location = LocationEvent(event.location)
}

class GeofencesChangeEvent(event: CoreGeofencesChangeEvent) {
    /**
     * toList makes new lists, so later changes to the core event's lists don't show here.
     */
    val on: List<String> = event.on.toList()
    val off: List<String> = event.off.toList()
}

class HeartbeatEvent(event: CoreHeartbeatEvent) {
    val location = LocationEvent(event.location)
}

class ActivityChangeEvent(event: CoreActivityChangeEvent) {
    val activity: String = event.activity
    val confidence: Int = event.confidence
}

class LocationFilterEvent(event: CoreLocationFilterEvent) {
    val location = LocationEvent(event.location)
    val accepted: Boolean = event.accepted
}

class ProviderChangeEvent(event: CoreProviderChangeEvent) {
    val enabled: Boolean = event.enabled
    val gps: Boolean = event.gps
    val network: Boolean = event.network
}

class ConnectivityChangeEvent(event: CoreConnectivityChangeEvent) {
    val connected: Boolean = event.connected
}

class PowerSaveChangeEvent(event: CorePowerSaveModeChangeEvent) {
    val isPowerSaveMode: Boolean = event.isPowerSaveMode
}

class EnabledChangeEvent(val enabled: Boolean)

/** The scheduler started or stopped; state is the engine's state then. */
class ScheduleEvent(state: JSONObject) {
    /**
     * Parsing the text gives a separate JSONObject, so changes on either side don't reach the
     * other.
     */
    val state = JSONObject(state.toString())
}
