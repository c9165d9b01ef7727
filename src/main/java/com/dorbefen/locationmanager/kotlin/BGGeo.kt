/*
 * Wraps the callback-based BackgroundGeolocation adapter in a Kotlin singleton whose long-running
 * operations are suspend functions and whose event hooks return closable subscriptions. BGGeo.init
 * stores one process-wide instance built on the application context, and getInstance fails until
 * init has run. Each suspend wrapper turns the adapter's success and failure callbacks into a
 * resume or a RuntimeException through suspendCancellableCoroutine. Each on* method wraps a raw
 * adapter event in a Kotlin event type and returns an EventSubscription whose close action
 * detaches that listener. ready must complete before start, stop or the geofence calls are
 * expected to act on the applied configuration.
 */
package com.dorbefen.locationmanager.kotlin

import android.app.Activity
import android.content.Context
import android.location.Location

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.event.PowerSaveModeChangeEvent
import com.dorbefen.locationmanager.kotlin.config.Config
import com.dorbefen.locationmanager.kotlin.config.ConfigEditor
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.ActivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.AuthorizationEvent
import com.dorbefen.locationmanager.kotlin.events.ConnectivityChangeEvent
import com.dorbefen.locationmanager.kotlin.events.EnabledChangeEvent
import com.dorbefen.locationmanager.kotlin.events.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.events.GeofencesChangeEvent
import com.dorbefen.locationmanager.kotlin.events.HeartbeatEvent
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.dorbefen.locationmanager.kotlin.events.LocationFilterEvent
import com.dorbefen.locationmanager.kotlin.events.PowerSaveChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ProviderChangeEvent
import com.dorbefen.locationmanager.kotlin.events.ScheduleEvent
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSLocation
import com.dorbefen.locationmanager.location.TSLocationManager
import com.dorbefen.locationmanager.location.TSWatchPositionRequest

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import org.json.JSONObject

/**
 * The constructor is private, so instances come only from init in the companion, which passes the
 * application context rather than whatever context the caller supplied.
 */
class BGGeo private constructor(private val context: Context) {

    companion object {
        /**
         * Volatile makes an instance assigned by init on one thread visible to getInstance on
         * another.
         */
        @Volatile
        private var instance: BGGeo? = null

        /**
         * Each call builds a fresh BGGeo with new config, logger and other helper objects and
         * replaces the stored one. References obtained earlier keep pointing at the old object.
         */
        public fun init(context: Context) {
            instance = BGGeo(context.applicationContext)
        }

        /**
         * Throws IllegalStateException until init has been called at least once in this process.
         */
        public fun getInstance(): BGGeo {
            return instance ?: throw IllegalStateException(
                "BGGeo.init(context) must be called before accessing BGGeo.instance"
            )
        }
    }

    /**
     * Re-fetched from BackgroundGeolocation.getInstance on every access instead of being cached in
     * a field.
     */
    private val adapter: BackgroundGeolocation
        get() = BackgroundGeolocation.getInstance(context)

    /**
     * These helper objects are built once per BGGeo from the same application context and live as
     * long as that instance.
     */
    val config: Config = Config(context)
    val logger: Logger = Logger(context)
    val geofences: GeofenceManager = GeofenceManager(context)
    val sensors: Sensors = Sensors(context)
    val app: App = App(context)
    val store: DataStore = DataStore(context)
    val authorization: Authorization = Authorization(context)
    val deviceSettings: DeviceSettings = DeviceSettings(context)

    fun setActivity(activity: Activity) {
        adapter.setActivity(activity)
    }

    /**
     * The order is: configuration first, then the optional token, then adapter.ready. The
     * suspension resumes only when ready reports back, and a failure string becomes a
     * RuntimeException. For example, on a later launch with reset = false neither branch runs, so
     * the configure lambda is ignored and the persisted configuration stays as it was.
     */
    suspend fun ready(
        reset: Boolean = true,
        transistorAuthorizationToken: TransistorToken? = null,
        configure: ConfigEditor.() -> Unit
    ) = suspendCancellableCoroutine<Unit> { continuation ->

        val config = TSConfig.getInstance(context)

        // On first boot the configuration is applied as an edit; later boots rebuild it from defaults only when reset is requested.
        if (config.isFirstBoot) {
            this@BGGeo.config.edit(configure)
        } else if (reset) {
            // The editor starts from defaults, so any setting the lambda does not touch falls back
            // to its default instead of its stored value. Nothing is committed until configure has
            // returned.
            val editor = config.editFromDefaults()
            ConfigEditor(editor).configure()
            editor.commit()
        }

        // Applied after either configure path, so a non-null token here overrides any token the
        // configure lambda set.
        transistorAuthorizationToken?.let {
            this@BGGeo.config.edit {
                this.transistorAuthorizationToken = it
            }
        }

        adapter.ready(object : TSCallback {
            override fun onSuccess() {
                continuation.resume(Unit)
            }

            override fun onFailure(error: String) {
                continuation.resumeWithException(RuntimeException(error))
            }
        })
    }

    /**
     * No cancellation handler is registered, so cancelling the calling coroutine does not stop the
     * adapter's start. A callback that arrives after cancellation is ignored by the continuation.
     */
    suspend fun start() {
        suspendCancellableCoroutine<Unit> { continuation ->
            adapter.start(object : TSCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onFailure(error: String) {
                    continuation.resumeWithException(RuntimeException(error))
                }
            })
        }
    }

    suspend fun stop() {
        suspendCancellableCoroutine<Unit> { continuation ->
            adapter.stop(object : TSCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onFailure(error: String) {
                    continuation.resumeWithException(RuntimeException(error))
                }
            })
        }
    }

    /**
     * Returns the adapter's boolean unchanged, without suspending.
     */
    fun startSchedule(): Boolean {
        return adapter.startSchedule()
    }

    fun stopSchedule() {
        adapter.stopSchedule()
    }

    suspend fun startGeofences() {
        suspendCancellableCoroutine<Unit> { continuation ->
            adapter.startGeofences(object : TSCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onFailure(error: String) {
                    continuation.resumeWithException(RuntimeException(error))
                }
            })
        }
    }

    fun changePace(isMoving: Boolean) {
        adapter.changePace(isMoving)
    }

    /**
     * Builds a new snapshot on every read. Most fields come from TSConfig, but the odometer is
     * read from the adapter.
     */
    val state: State
        get() {
            val cfg = TSConfig.getInstance(context)
            // didLaunchInBackground is whether this launch's ready ran with the process in the background.
            return State(
                enabled = cfg.enabled,
                isMoving = cfg.isMoving,
                trackingMode = TrackingMode.fromValue(cfg.getTrackingMode()),
                odometer = adapter.getOdometer(),
                odometerError = cfg.getOdometerError(),
                schedulerEnabled = cfg.getSchedulerEnabled(),
                didDeviceReboot = cfg.didDeviceReboot(),
                didLaunchInBackground = cfg.didLaunchInBackground()
            )
        }

    /**
     * The defaults mean a 30 timeout, 3 samples, a desiredAccuracy of 0.0 and a maximumAge of 0.
     * These values go to the request builder without any checks.
     */
    suspend fun getCurrentPosition(
        timeout: Int = 30,
        desiredAccuracy: Double = 0.0,
        maximumAge: Long = 0,
        samples: Int = 3,
        persist: Boolean? = null,
        extras: Map<String, Any>? = null
    ): LocationEvent =
        suspendCancellableCoroutine { continuation ->

            val builder = TSCurrentPositionRequest.Builder(context)
                .setTimeout(timeout)
                .setDesiredAccuracy(desiredAccuracy)
                .setMaximumAge(maximumAge)
                .setSamples(samples)

            // A null persist leaves the builder's own setting in place, so it does not mean false.
            persist?.let {
                builder.setPersist(it)
            }

            // The map is converted with JSONObject(Map), so its values must be types that
            // JSONObject can wrap.
            extras?.let {
                builder.setExtras(JSONObject(it))
            }

            val requestCallback: TSLocationCallback = object : TSLocationCallback {
                override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                    continuation.resume(LocationEvent(event))
                }

                // A null error code still fails the call, with the message "getCurrentPosition
                // error: null".
                override fun onError(errorCode: Int?) {
                    continuation.resumeWithException(
                        RuntimeException("getCurrentPosition error: $errorCode")
                    )
                }
            }

            val request = builder
                .setCallback(requestCallback)
                .build()

            adapter.getCurrentPosition(request)
        }

    /**
     * Reads from TSLocationManager directly instead of going through the adapter. Every failure
     * path, whether a reported failure or an exception while building the event, resumes with null
     * instead of throwing.
     */
    suspend fun getLastLocation(persist: Boolean = false): LocationEvent? =
        suspendCancellableCoroutine { continuation ->

            TSLocationManager.getInstance(context)
                .getLastLocation(object : TSLocationManager.LocationCallback {

                    override fun onLocation(location: Location) {
                        try {
                            val tsLocation = TSLocation(
                                context,
                                TSLocation.TYPE_CURRENT,
                                location
                            )
                            // The location is persisted before the event is built, so a later
                            // exception in buildWithTSLocation still leaves the stored record in
                            // place even though null is returned.
                            if (persist) {
                                com.dorbefen.locationmanager.data.DataStore.getInstance(context)
                                    .tryPersist(tsLocation, true)
                            }
                            val locationEvent =
                                com.dorbefen.locationmanager.event.LocationEvent.buildWithTSLocation(
                                    tsLocation
                                )
                            continuation.resume(LocationEvent(locationEvent))
                        } catch (e: Exception) {
                            continuation.resume(null)
                        }
                    }

                    override fun onFailure(error: String) {
                        continuation.resume(null)
                    }
                })
        }

    /**
     * Unlike getCurrentPosition, an error resumes with null rather than throwing. The caller
     * cannot tell failures apart because the error code is dropped.
     */
    suspend fun setOdometer(value: Double): LocationEvent? =
        suspendCancellableCoroutine { continuation ->
            adapter.setOdometer(value, object : TSLocationCallback {
                override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                    continuation.resume(LocationEvent(event))
                }

                override fun onError(errorCode: Int?) {
                    continuation.resume(null)
                }
            })
        }

    /**
     * This is the same call as setOdometer(0.0), so it also returns null on error.
     */
    suspend fun resetOdometer(): LocationEvent? =
        setOdometer(0.0)

    /**
     * This method does not suspend. After adapter.watchPosition the success callback can fire many
     * times until the returned subscription is closed. It defaults to a 1000 interval and a
     * timeout of 60.
     */
    fun watchPosition(
        interval: Long = 1000,
        timeout: Int = 60,
        persist: Boolean? = null,
        extras: Map<String, Any>? = null,
        success: (LocationEvent) -> Unit,
        failure: (Int) -> Unit
    ): EventSubscription {

        val builder = TSWatchPositionRequest.Builder(context)
            .setInterval(interval)
            .setTimeout(timeout)

        persist?.let {
            builder.setPersist(it)
        }

        extras?.let {
            builder.setExtras(JSONObject(it))
        }

        val request = builder
            .setCallback(object : TSLocationCallback {
                override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                    success(LocationEvent(event))
                }

                override fun onError(errorCode: Int?) {
                    // A null error code is reported as -1, because failure takes a non-null Int.
                    failure(errorCode ?: -1)
                }
            })
            .build()

        adapter.watchPosition(request)

        // Closing the subscription calls stopWatchPosition without any reference to this request,
        // and it discards both the success and the failure result.
        return EventSubscription {
            adapter.stopWatchPosition(object : TSCallback {
                override fun onSuccess() {}

                override fun onFailure(error: String) {}
            })
        }
    }

    /**
     * Adapter errors are dropped, so only successful locations reach the callback.
     */
    fun onLocation(callback: (LocationEvent) -> Unit): EventSubscription {
        val subscription = adapter.onLocation(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                callback(LocationEvent(event))
            }

            override fun onError(errorCode: Int?) {}
        })
        return EventSubscription { subscription.close() }
    }

    /**
     * This has the same wrapping as onLocation, but it is registered on the adapter's
     * motion-change hook.
     */
    fun onMotionChange(callback: (LocationEvent) -> Unit): EventSubscription {
        val subscription = adapter.onMotionChange(object : TSLocationCallback {
            override fun onLocation(event: com.dorbefen.locationmanager.event.LocationEvent) {
                callback(LocationEvent(event))
            }

            override fun onError(errorCode: Int?) {}
        })
        return EventSubscription { subscription.close() }
    }

    fun onHttp(callback: (HttpEvent) -> Unit): EventSubscription {

        val subscription = adapter.onHttp { event ->
            callback(HttpEvent(event))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onGeofence(callback: (GeofenceEvent) -> Unit): EventSubscription {

        val subscription = adapter.onGeofence { event ->
            callback(GeofenceEvent(event))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onHeartbeat(callback: (HeartbeatEvent) -> Unit): EventSubscription {

        val subscription = adapter.onHeartbeat { event ->
            callback(HeartbeatEvent(event))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onActivityChange(callback: (ActivityChangeEvent) -> Unit): EventSubscription {

        val subscription = adapter.onActivityChange { event ->
            callback(ActivityChangeEvent(event))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onLocationFilter(callback: (LocationFilterEvent) -> Unit): EventSubscription {

        val subscription = adapter.onLocationFilter { event ->
            callback(LocationFilterEvent(event))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onProviderChange(callback: (ProviderChangeEvent) -> Unit): EventSubscription {

        // The adapter names this hook onLocationProviderChange, and each event it delivers is
        // wrapped as a ProviderChangeEvent.
        val subscription = adapter.onLocationProviderChange { event ->
            callback(ProviderChangeEvent(event))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onGeofencesChange(callback: (GeofencesChangeEvent) -> Unit): EventSubscription {

        val subscription = adapter.onGeofencesChange { event ->
            callback(GeofencesChangeEvent(event))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onSchedule(callback: (ScheduleEvent) -> Unit): EventSubscription {

        // Only event.state is passed on, so the rest of the adapter's schedule event does not
        // reach the callback.
        val subscription = adapter.onSchedule { event ->
            callback(ScheduleEvent(event.state))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onPowerSaveChange(callback: (PowerSaveChangeEvent) -> Unit): EventSubscription {

        // The adapter supplies a bare boolean here, so a PowerSaveModeChangeEvent is built from it
        // before it is wrapped for the callback.
        val subscription = adapter.onPowerSaveChange { enabled ->
            callback(
                PowerSaveChangeEvent(
                    PowerSaveModeChangeEvent(enabled)
                )
            )
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onConnectivityChange(callback: (ConnectivityChangeEvent) -> Unit): EventSubscription {

        val subscription = adapter.onConnectivityChange { event ->
            callback(ConnectivityChangeEvent(event))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onEnabledChange(callback: (EnabledChangeEvent) -> Unit): EventSubscription {

        // The adapter delivers a plain boolean, which is wrapped directly without any intermediate
        // event object.
        val subscription = adapter.onEnabledChange { enabled ->
            callback(EnabledChangeEvent(enabled))
        }

        return EventSubscription {
            subscription.close()
        }
    }

    fun onNotificationAction(callback: (String) -> Unit): EventSubscription {

        // The action id string is forwarded as it arrives, with no wrapper type.
        val subscription = adapter.onNotificationAction { actionId ->
            callback(actionId)
        }

        return EventSubscription {
            subscription.close()
        }
    }

    /**
     * This bypasses the adapter and registers with EventManager under the "authorization" key.
     */
    fun onAuthorization(callback: (AuthorizationEvent) -> Unit): EventSubscription {

        val eventManager = EventManager.getInstance(context)

        // The same listener instance is captured by the returned subscription, because
        // removeListener needs that exact object to detach it.
        val listener = EventManager.EventListener<com.dorbefen.locationmanager.event.AuthorizationEvent> { event ->
            callback(AuthorizationEvent(event))
        }

        eventManager.addListener("authorization", listener)

        return EventSubscription {
            eventManager.removeListener("authorization", listener)
        }
    }

    /**
     * Forwards to the adapter. The listener that onAuthorization adds to EventManager is removed
     * only through its own subscription.
     */
    fun removeListeners() {
        adapter.removeListeners()
    }
}
