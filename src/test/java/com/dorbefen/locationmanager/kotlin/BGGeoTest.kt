/*
 * Robolectric tests of the BGGeo facade: ready and its configuration rules, start and stop with
 * fixes stored in DataStore, the odometer, schedule and geofence modes, single and watched
 * positions, event subscriptions, and HTTP sync against a local server. Before each test, setUp
 * grants fine location and calls BGGeo.init. geo and store fetch their singletons on every read
 * because some tests call init again. Fixes are simulated through the shadow LocationManager and
 * reach listeners only once the main looper is idled, which fix() and broadcast() do themselves.
 */
package com.dorbefen.locationmanager.kotlin

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.data.DataStore
import com.dorbefen.locationmanager.event.EventManager
import com.dorbefen.locationmanager.event.GeofenceEvent
import com.dorbefen.locationmanager.kotlin.config.TrackingMode
import com.dorbefen.locationmanager.kotlin.events.HttpEvent
import com.dorbefen.locationmanager.kotlin.events.LocationEvent
import com.sun.net.httpserver.HttpServer
import com.dorbefen.locationmanager.location.TSLocation
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import com.dorbefen.locationmanager.event.AuthorizationEvent as CoreAuthorizationEvent

@RunWith(RobolectricTestRunner::class)
class BGGeoTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so reads after a later BGGeo.init see the new instance.
     */
    private val geo get() = BGGeo.getInstance()
    private val store get() = DataStore.getInstance(app)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        BGGeo.init(app)
    }

    /** One device fix, a second after the last, delivered as the system would. */
    private fun fix(latitude: Double, longitude: Double = 74.59, accuracy: Float = 5f): Location {
        // Each fix advances the shadow clock a second first, so successive fixes carry later
        // timestamps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Draining the main looper runs the engine's listeners before fix returns, so the caller's
        // assertions see the result.
        shadowOf(Looper.getMainLooper()).idle()
        return location
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun denyLocation() = shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun getInstanceNeedsInit() {
        // Clearing the static field by reflection returns BGGeo to its never-initialised state.
        BGGeo::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertThrows(IllegalStateException::class.java) { BGGeo.getInstance() }
        BGGeo.init(app)
        assertSame(BGGeo.getInstance(), BGGeo.getInstance())
    }

    @Test
    fun readyAppliesConfigureOnFirstBootAndOnResetAndKeepsItOtherwise() = runBlocking {
        val config = TSConfig.getInstance(app)
        // With the boot count at 1, isFirstBoot is true and ready applies its configure block.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        assertTrue(config.isFirstBoot)
        geo.ready { transistorAuthorizationToken = TransistorToken("first") }
        assertFalse(config.isFirstBoot)
        assertFalse(geo.state.didDeviceReboot)
        assertFalse(geo.state.didLaunchInBackground)

        BGGeo.init(app)
        // A higher boot count and a process at service importance make the next ready report a
        // reboot and a background launch.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 2)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply { pid = Process.myPid(); importance = IMPORTANCE_SERVICE }))
        // Without reset and past the first boot, the configure block is ignored and the stored
        // token stays.
        geo.ready(reset = false) { transistorAuthorizationToken = TransistorToken("ignored") }
        assertEquals("first", config.authorization.getString("accessToken"))
        assertTrue(geo.state.didDeviceReboot)
        assertTrue(geo.state.didLaunchInBackground)

        // With reset, a token passed as an argument wins over one set inside the block; resetting
        // with an empty block leaves no authorization at all.
        geo.ready(reset = true, transistorAuthorizationToken = TransistorToken("given")) {
            transistorAuthorizationToken = TransistorToken("configured")
        }
        assertEquals("given", config.authorization.getString("accessToken"))
        geo.ready(reset = true) {}
        assertNull(config.authorization)
    }

    @Test
    fun startRecordsEachFixUntilStop() = runBlocking {
        val locations = mutableListOf<LocationEvent>()
        val enabled = mutableListOf<Boolean>()
        geo.onLocation { locations += it }
        geo.onEnabledChange { enabled += it.enabled }
        geo.ready {}
        geo.start()
        // A second start changes nothing: only one enabled change is heard.
        geo.start()
        assertTrue(geo.state.enabled)
        assertEquals(TrackingMode.LOCATION, geo.state.trackingMode)

        val first = fix(42.87, accuracy = 4f)
        val second = fix(42.88, accuracy = 6f)
        assertEquals(2, locations.size)
        assertEquals(2L, store.count())
        // The odometer is the distance between the two fixes, and its error ends at 6 after
        // accuracies of 4 and 6.
        assertEquals(first.distanceTo(second), geo.state.odometer, 0.01f)
        assertEquals(6f, geo.state.odometerError, 0.01f)
        assertEquals(geo.state.odometer, locations[1].odometer, 0.01f)

        geo.stop()
        // After stop, a new fix is not delivered.
        fix(42.89)
        assertFalse(geo.state.enabled)
        assertEquals(2, locations.size)
        assertEquals(listOf(true, false), enabled)

        denyLocation()
        // With the permission withdrawn, start fails with this message.
        assertEquals("Permission denied", assertThrows(RuntimeException::class.java) { runBlocking { geo.start() } }.message)
    }

    @Test
    fun trackingThatWasOnResumesOnALaterLaunch() = runBlocking {
        // As an earlier launch left it.
        TSConfig.getInstance(app).setEnabled(true)
        // ready without reset resumes tracking left enabled in config, so a fix is recorded
        // without calling start.
        geo.ready(reset = false) {}
        fix(42.87)
        assertEquals(1L, store.count())
    }

    @Test
    fun scheduleAndGeofencesChangeTheState() = runBlocking {
        val schedules = mutableListOf<Boolean>()
        geo.onSchedule { schedules += it.state.getBoolean("schedulerEnabled") }
        assertTrue(geo.startSchedule())
        assertTrue(geo.state.schedulerEnabled)
        // A second startSchedule returns false yet still posts a schedule event, hence true twice
        // in the list below.
        assertFalse(geo.startSchedule())
        geo.stopSchedule()
        assertFalse(geo.state.schedulerEnabled)
        assertEquals(listOf(true, true, false), schedules)

        geo.startGeofences()
        assertEquals(TrackingMode.GEOFENCES, geo.state.trackingMode)
        assertTrue(geo.state.enabled)
        // Geofence mode enables tracking but doesn't record ordinary fixes.
        fix(42.87)
        assertEquals(0L, store.count())
    }

    @Test
    fun changePacePostsTheLatestFixAsTheMotionChange() {
        val motions = mutableListOf<LocationEvent>()
        geo.onMotionChange { motions += it }
        // With no fix yet, changing pace flips isMoving but posts no motion change.
        geo.changePace(true)
        assertTrue(geo.state.isMoving)
        assertTrue(motions.isEmpty())

        val location = fix(42.87)
        // Now the latest fix is posted as the motion change, carrying the new state.
        geo.changePace(false)
        assertFalse(geo.state.isMoving)
        assertEquals(location.latitude, motions.single().location.latitude, 0.0)
        assertFalse(motions.single().isMoving)
    }

    @Test
    fun getCurrentPositionTakesARecentFixOrSamplesOrTimesOut() = runBlocking {
        val recent = fix(42.80)
        // maximumAge is in milliseconds; a fix one second old is within 60000, so it is returned
        // without waiting.
        assertEquals(recent.latitude, geo.getCurrentPosition(maximumAge = 60_000).location.latitude, 0.0)

        val best = async { geo.getCurrentPosition(samples = 3, persist = true, extras = mapOf("job" to 7)) }
        // yield lets the request start and register before fixes are simulated.
        yield()
        fix(42.81, accuracy = 30f)
        fix(42.82, accuracy = 10f)
        fix(42.83, accuracy = 20f)
        // Of three samples with accuracies 30, 10 and 20, the 10 m one is returned.
        assertEquals(42.82, best.await().location.latitude, 0.0)
        assertEquals(7, best.await().extras!!.getInt("job"))
        // persist stores the fix together with its extras.
        assertEquals(7, store.getLocations(0).values.single().getJSONObject("extras").getInt("job"))

        val accurate = async { geo.getCurrentPosition(samples = 3, desiredAccuracy = 15.0) }
        yield()
        fix(42.84, accuracy = 30f)
        fix(42.85, accuracy = 12f)
        // 12 is within the desired 15, so the request ends after two of its three samples; it
        // wasn't persisted, so the count stays 1.
        assertEquals(42.85, accurate.await().location.latitude, 0.0)
        assertEquals(1L, store.count())

        val late = async { runCatching { geo.getCurrentPosition(timeout = 5) } }
        yield()
        // The timeout is in seconds: five seconds with no fix fail the request with code 408.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("getCurrentPosition error: 408", late.await().exceptionOrNull()!!.message)

        denyLocation()
        // Without permission the failure code is 1.
        assertEquals("getCurrentPosition error: 1", assertThrows(RuntimeException::class.java) { runBlocking { geo.getCurrentPosition() } }.message)
    }

    @Test
    fun getLastLocationGivesTheDevicesLastFix() = runBlocking {
        // With no fix at all the result is null, and persist has nothing to store.
        assertNull(geo.getLastLocation(persist = true))
        fix(42.87)
        assertEquals(42.87, geo.getLastLocation()!!.location.latitude, 0.0)
        assertEquals(0L, store.count())
        // Only persist stores the last fix.
        geo.getLastLocation(persist = true)
        assertEquals(1L, store.count())
    }

    @Test
    fun setOdometerSetsItAndAnswersWithALocation() = runBlocking {
        fix(42.87)
        assertEquals(500f, geo.setOdometer(500.0)!!.odometer, 0f)
        assertEquals(500f, geo.state.odometer, 0f)
        assertEquals(0f, geo.resetOdometer()!!.odometer, 0f)
        denyLocation()
        // Without permission no location is answered, yet the odometer is still set.
        assertNull(geo.setOdometer(10.0))
        assertEquals(10f, geo.state.odometer, 0f)
    }

    @Test
    fun watchPositionHandsOnEachFixUntilClosed() {
        val fixes = mutableListOf<LocationEvent>()
        val failures = mutableListOf<Int>()
        // interval is in milliseconds and timeout in seconds, and persist stores each delivered
        // fix.
        val watch = geo.watchPosition(interval = 1000, timeout = 10, persist = true, success = { fixes += it }, failure = { failures += it })
        fix(42.87)
        fix(42.88)
        // Ten quiet seconds, the watch timeout, report 408 once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(408), failures)
        // After close, fixes reach neither the callback nor the store.
        watch.close()
        fix(42.89)
        assertEquals(listOf(42.87, 42.88), fixes.map { it.location.latitude })
        assertEquals(2L, store.count())
    }

    @Test
    fun subscriptionsHearTheirEventsUntilClosedOrRemoved() = runBlocking {
        geo.ready {}
        val heard = mutableListOf<String>()
        geo.onProviderChange { heard += "provider gps=${it.gps}" }
        geo.onPowerSaveChange { heard += "powersave ${it.isPowerSaveMode}" }
        val connectivity = geo.onConnectivityChange { heard += "connected ${it.connected}" }
        geo.onGeofence { heard += "geofence ${it.identifier} ${it.action}" }
        geo.onAuthorization { heard += "authorization ${it.status}" }

        // The device's shadow sends this broadcast itself.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION)
        // Geofence and authorization events are posted straight to the core EventManager rather
        // than raised through the device.
        val events = EventManager.getInstance(app)
        val location = TSLocation(app, TSLocation.TYPE_TRACKING, fix(42.87))
        events.post("geofence", GeofenceEvent("office", "ENTER", location))
        events.post("authorization", CoreAuthorizationEvent(401, "expired"))
        assertEquals(listOf("provider gps=false", "powersave true", "connected false", "geofence office ENTER", "authorization 401"), heard)

        heard.clear()
        // Closing one subscription stops only that listener.
        connectivity.close()
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION)
        assertTrue(heard.isEmpty())
        // removeListeners stops the remaining listeners except authorization, which is still heard
        // below.
        geo.removeListeners()
        broadcast(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        events.post("geofence", GeofenceEvent("office", "EXIT", location))
        events.post("authorization", CoreAuthorizationEvent(401, "expired"))
        assertEquals(listOf("authorization 401"), heard)
    }

    @Test
    fun setActivityIsKeptByTheEngine() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        geo.setActivity(activity)
        // setActivity hands the activity to the core BackgroundGeolocation instance.
        assertSame(activity, BackgroundGeolocation.getInstance(app).activity)
    }

    /** A server on this machine that records each request and answers with status. */
    private class Server(var status: Int = 200) {
        /**
         * A copy-on-write list, since the server's handler thread adds to it while the test thread
         * reads.
         */
        val requests = CopyOnWriteArrayList<Triple<String, String?, JSONObject>>()
        /**
         * Port 0 lets the system pick a free port, which url reads back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/locations") { exchange ->
                val headers = exchange.requestHeaders
                // Each record holds the method with the X-Team header, then the Authorization
                // header, then the parsed JSON body.
                requests += Triple("${exchange.requestMethod} X-Team=${headers.getFirst("X-Team")}",
                    headers.getFirst("Authorization"), JSONObject(String(exchange.requestBody.readBytes())))
                val answer = "answer $status".toByteArray()
                exchange.sendResponseHeaders(status, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/locations"
    }

    /** Lets the sync thread answer and its events reach the main thread. */
    private fun <T> awaitSize(list: List<T>, size: Int) {
        // Up to 500 rounds of 10 ms each, about five seconds, before giving up.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (list.size >= size) return
            Thread.sleep(10)
        }
        throw AssertionError("expected $size, got ${list.size}")
    }

    @Test
    fun httpSyncSendsRecordedFixesAsConfiguredAndKeepsWhatFailed() = runBlocking {
        val server = Server()
        val answers = mutableListOf<HttpEvent>()
        geo.ready {
            http {
                setUrl(server.url); setAutoSyncThreshold(2); setBatchSync(true); setRootProperty("rows")
                setParams(mapOf("device" to "a1")); setHeaders(mapOf("X-Team" to "7"))
            }
        }
        // Re-initialising and calling ready without reset shows the http settings were kept.
        BGGeo.init(app)
        geo.ready(reset = false) {}
        assertEquals(server.url, TSConfig.getInstance(app).http.url)
        geo.onHttp { answers += it }
        geo.start()

        fix(42.87)
        // One record is below the threshold of 2, so nothing is sent until the second fix.
        assertTrue(server.requests.isEmpty())
        fix(42.88)
        awaitSize(answers, 1)
        val (method, _, body) = server.requests.single()
        // The method is POST by default; params sit at the top level of the body and the records
        // under rows.
        assertEquals("POST X-Team=7", method)
        assertEquals("a1", body.getString("device"))
        assertEquals(listOf(42.87, 42.88), (0..1).map { body.getJSONArray("rows").getJSONObject(it).getJSONObject("coords").getDouble("latitude") })
        assertEquals(listOf(200, "answer 200"), listOf(answers[0].status, answers[0].responseText))
        // A successful batch is deleted from the store.
        assertEquals(0L, store.count())

        server.status = 500
        fix(42.89)
        fix(42.90)
        awaitSize(answers, 2)
        assertFalse(answers[1].success)
        // After a 500 the batch is reported as failed and both records stay.
        assertEquals(2L, store.count())
    }

    @Test
    fun httpSyncSendsOneRecordARequestOrBatchesOfMaxBatchSize() = runBlocking {
        val server = Server()
        val answers = mutableListOf<HttpEvent>()
        geo.onHttp { answers += it }
        geo.ready { http { setUrl(server.url); setAutoSyncThreshold(3) } }
        geo.start()
        repeat(3) { fix(42.0 + it) }
        awaitSize(answers, 3)
        // Without batchSync each record goes in its own request under location.
        assertEquals(listOf(42.0, 43.0, 44.0), server.requests.map { it.third.getJSONObject("location").getJSONObject("coords").getDouble("latitude") })

        server.requests.clear()
        geo.ready { http { setUrl(server.url); setAutoSyncThreshold(3); setBatchSync(true); setMaxBatchSize(2) } }
        repeat(3) { fix(45.0 + it) }
        awaitSize(answers, 5)
        // With batchSync and maxBatchSize 2, three records go as batches of 2 and 1; answers reach
        // 5 because 3 came before.
        assertEquals(listOf(2, 1), server.requests.map { it.third.getJSONArray("location").length() })
    }

    @Test
    fun httpSyncSendsTheTokenAndPostsARefusalAsAuthorization() = runBlocking {
        val server = Server(status = 401)
        val refusals = mutableListOf<Int>()
        geo.onAuthorization { refusals += it.status }
        geo.ready(transistorAuthorizationToken = TransistorToken("tok")) { http { setUrl(server.url) } }
        geo.start()
        fix(42.87)
        awaitSize(refusals, 1)
        // The token is sent as a Bearer Authorization header.
        assertEquals("Bearer tok", server.requests.single().second)
        assertEquals(listOf(401), refusals)
        // A 401 is posted as an authorization event and the record is kept.
        assertEquals(1L, store.count())
    }
}
