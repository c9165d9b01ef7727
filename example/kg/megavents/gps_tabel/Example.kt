/*
 * Boots the app's launcher activity under Robolectric, then drives the location library from the
 * outside and prints what each step yields. It formats a key and parses a payload, encrypts and
 * decrypts with an in-memory key provider, and builds an HttpState through the editor. Last, it
 * starts a local HTTP server, readies and starts the engine pointed at it, feeds one simulated GPS
 * fix, and waits for the sync's http event. The server must be listening before ready, so its port
 * can go into the http config.
 */
package kg.megavents.gps_tabel

import com.dorbefen.locationmanager.config.KeystoreCipher
import com.dorbefen.locationmanager.config.edit.HttpEditor
import com.dorbefen.locationmanager.config.state.HttpState
import com.dorbefen.locationmanager.kotlin.BGGeo
import com.dorbefen.locationmanager.kotlin.TransistorToken
import com.mimevel.biometric_signature.FormatUtils
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import com.mimevel.biometric_signature.KeyFormat
import com.mimevel.biometric_signature.PayloadFormat
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The project's start, with Robolectric as the Android host: launches the app as the launcher
 * would and prints what came up. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry; the !! fails fast if the app
        // declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        // setup() drives the activity through create, start and resume, so isResumed below is
        // expected to print true.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("launched: ${activity.componentName.className} (resumed: ${activity.isResumed})")
        println("theme: ${app.resources.getResourceEntryName(activity.themeResId)}")
        println("label: ${app.applicationInfo.loadLabel(app.packageManager)}, icon: ${app.resources.getResourceName(app.applicationInfo.icon)}")

        // biometric_signature: a public key as PEM, and a hex payload read back to bytes.
        println(FormatUtils.formatOutput(ByteArray(48) { it.toByte() }, KeyFormat.PEM).value)
        // The payload text is parsed as hex and printed as the resulting byte values.
        println("hex payload 'c0ffee' -> ${FormatUtils.parsePayload("c0ffee", PayloadFormat.HEX).joinToString()}")

        // KeystoreCipher, with the in-memory key provider in place of the device's Keystore.
        KeystoreCipher.setKeyProvider(KeystoreCipher.InMemoryKeyProvider())
        // The key provider is set before any cipher is built, so this cipher and the one on the
        // next lines both use the in-memory provider.
        val cipher = KeystoreCipher()
        val payload = cipher.encrypt("08:00 start, 17:00 end")
        println("encrypted: $payload")
        // A second, fresh instance gets the first one's wrappedKey along with the payload and
        // prints the text it recovers.
        println("decrypted by a fresh cipher: ${KeystoreCipher().decrypt(cipher.wrappedKey, payload)}")

        // config.edit: an HttpState from the defaults and a few setters.
        val http = HttpEditor(HttpState.defaults())
            .setUrl("http://127.0.0.1:8080/locations").setMethod(" put ").setTimeout(0)
            .setHeaders(mapOf("X-Device" to "a1")).setBatchSync(true)
            .build()
        // The printout shows what the editor made of the padded lower-case method and the zero
        // timeout, and that rootProperty and autoSync, never set, keep HttpState's defaults.
        println("http: url=${http.url} method=${http.method} headers=${http.headers} timeout=${http.timeout} " +
            "rootProperty=${http.rootProperty} batchSync=${http.batchSync} autoSync=${http.autoSync}")

        // The location engine through BGGeo: ready, start, one fix from the device, then the event and
        // the state. Recorded fixes are sent to a server on this machine.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/locations") { exchange ->
            val body = String(exchange.requestBody.readBytes())
            // The reply echoes the body length and the Authorization header, so the printed http
            // event shows whether the token was sent.
            val answer = "took ${body.length} bytes with ${exchange.requestHeaders.getFirst("Authorization")}".toByteArray()
            // The exact length is given so the response is sent with a fixed size, not chunked.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        // The permission is granted before init and start, so the engine's permission check passes
        // and tracking can begin.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        BGGeo.init(app)
        val geo = BGGeo.getInstance()
        geo.setActivity(activity)
        geo.onLocation { println("location: ${it.location.latitude}, ${it.location.longitude} (odometer ${it.odometer} m, moving ${it.isMoving})") }
        // Written by the onHttp listener on the main looper and read by the polling loop below; it
        // stays null until an http event arrives.
        var answer: String? = null
        geo.onHttp { answer = "http event: status ${it.status}, response '${it.responseText}'" }
        // runBlocking makes ready and start finish before the fix is simulated, so the engine is
        // already listening.
        runBlocking {
            geo.ready(transistorAuthorizationToken = TransistorToken("example-token")) {
                http { setUrl("http://127.0.0.1:${server.address.port}/locations") }
            }
            geo.start()
        }
        val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 42.8746; longitude = 74.5698; accuracy = 8f; time = System.currentTimeMillis()
        }
        // The shadow LocationManager hands this fix to the listeners registered with it.
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
        // Idling runs the main-looper tasks that are waiting, so the location listener and the
        // location print happen before the state is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("state: ${geo.state}")
        // The sync runs on its own thread; its event reaches the main thread.
        for (attempt in 1..500) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (answer != null) break
            Thread.sleep(10)
        }
        println(answer)
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0)
    }
}
