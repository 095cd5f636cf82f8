/*
 * Runs LocationFetcher against a loopback server that decodes the Codec 8 packets it sends. start
 * builds the service from a start intent with fixed settings and registers it for teardown. fix
 * simulates a GPS fix and waits for the send, which runs as an AsyncTask on the single-thread
 * executor installed in setUp, before the test reads the status held in the app's view model.
 * Servers are closed, services destroyed and the executor shut down after each test, so nothing
 * outlives it.
 */
package com.bravotix.nmp3000quicktracker.tracking

import android.Manifest.permission.*
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.general.QuickTracker
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.settings.Settings
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.time.Duration
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LocationFetcherTest {
    /**
     * One decoded record: timestamp, latitude, longitude, speed in km/h, and the ids of its IO
     * elements without their values.
     */
    class Rec(val time: Long, val lat: Double, val lon: Double, val kmh: Int, val io: List<Int>)

    /** Codec 8 server on loopback: answers the id with [accept], each packet with its record count. */
    class Server(val accept: Boolean = true, port: Int = 0) : AutoCloseable {
        /**
         * A 20 s accept timeout ends each wait for a client, and the loop in init then accepts
         * again until close.
         */
        val ss = ServerSocket(port, 50, InetAddress.getLoopbackAddress()).apply { soTimeout = 20000 }
        val ids = LinkedBlockingQueue<String>()
        val recs = LinkedBlockingQueue<Rec>()
        /**
         * Errors, including timeouts and failed assertions on this thread, are swallowed, so a
         * broken packet shows up in a test only as a missing record.
         */
        init { thread(isDaemon = true) { while (!ss.isClosed) runCatching { serve() } } }

        private fun serve() = ss.accept().use { s ->
            s.soTimeout = 5000
            val i = DataInputStream(s.getInputStream())
            val o = DataOutputStream(s.getOutputStream())
            // The session opens with a length-prefixed ASCII tracker id. One byte 1 accepts it,
            // while 0 refuses it and ends the session.
            ids.add(String(ByteArray(i.readUnsignedShort()).also { i.readFully(it) }, Charsets.US_ASCII))
            o.write(if (accept) 1 else 0)
            while (accept) {
                // Each packet is four zero bytes, the data length, the data, then the checksum as
                // an int.
                assertEquals(0, i.readInt())
                val d = ByteArray(i.readInt()).also { i.readFully(it) }
                var crc = 0
                // A reflected CRC-16 over the data bytes, starting at 0. A mismatch drops the
                // packet's records and answers 0.
                for (b in d) { crc = crc xor (b.toInt() and 0xFF); repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 } }
                val ok = i.readInt() == crc
                val p = DataInputStream(d.inputStream())
                // The data starts with codec id 8 and a record count n, and ends with n repeated.
                assertEquals(8, p.read())
                val n = p.read()
                repeat(n) {
                    // Per record: an 8-byte time, one skipped byte, longitude then latitude in
                    // units of 1e-7 degrees, 5 skipped bytes, the speed, then 2 more skipped
                    // bytes.
                    val t = p.readLong(); p.read()
                    val lon = p.readInt() / 1e7; val lat = p.readInt() / 1e7
                    p.skipBytes(5); val kmh = p.readShort().toInt(); p.skipBytes(2)
                    val io = mutableListOf<Int>()
                    // IO elements come in four groups with values of 1, 2, 4 and 8 bytes. Each
                    // group has a count and, per element, a one-byte id followed by its value.
                    for (size in intArrayOf(1, 2, 4, 8)) repeat(p.read()) { io.add(p.read()); p.skipBytes(size) }
                    if (ok) recs.add(Rec(t, lat, lon, kmh, io))
                }
                assertEquals(n, p.read())
                // The reply is the number of records accepted, or 0 when the checksum failed.
                o.writeInt(if (ok) n else 0)
            }
        }

        override fun close() = ss.close()
    }

    private val app = RuntimeEnvironment.getApplication() as QuickTracker
    /**
     * AsyncTasks run here instead of on Robolectric's paused default, so a test can wait for them
     * by submitting an empty task.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private val servers = mutableListOf<Server>()
    private val services = mutableListOf<ServiceController<LocationFetcher>>()

    @Before fun setUp() {
        ShadowPausedAsyncTask.overrideExecutor(exec)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    }

    @After fun tearDown() { services.forEach { it.destroy() }; servers.forEach { it.close() }; exec.shutdownNow() }

    private fun server(accept: Boolean = true, port: Int = 0) = Server(accept, port).also { servers.add(it) }

    /**
     * buffer is the tracker buffer length, and noFix turns on GPIO reporting without a fix.
     */
    private fun start(port: Int, gpio: Boolean = false, buffer: Int = 3600, noFix: Boolean = false) =
        Robolectric.buildService(LocationFetcher::class.java, LocationFetcher.getStartIntent(app, Settings().apply {
            ip = "127.0.0.1"; this.port = port; trackerId = "TRK-7"; isTrackerIdImei = false; vehicleName = "Truck3"
            isGPIO = gpio; isGPIONoFix = noFix; trackerBufferLength = buffer
        })).create().startCommand(0, 1).also { services.add(it); idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Delivers a GPS fix and waits until its send has run and its result is shown. */
    private fun fix(lat: Double, time: Long, speed: Float = 2f) {
        // Moves the looper clock 10 s ahead before each fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // Longitude is latitude minus 30, so a fix at 47.1234567 is sent with longitude
                // 17.1234567.
                latitude = lat; longitude = lat - 30; this.time = time; this.speed = speed
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        idle()
        // Waits up to 20 s until the send queued on the single-thread executor has finished; the
        // next idle then runs its result on the main thread.
        exec.submit {}.get(20, SECONDS)
        idle()
    }

    private fun status() = app.viewModel.lastLocationSent.get()
    private fun notification(id: Int) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    @Test fun fixIsSentWithTrackerIdAndShownAsSuccess() {
        val srv = server()
        val service = start(srv.ss.localPort)
        // While the service runs, its settings are kept in the preferences, and destroying it
        // clears them.
        assertEquals("TRK-7", PreferenceSettings(app).trackerSettings?.trackerId)
        val now = System.currentTimeMillis()
        fix(47.1234567, now)
        assertEquals("TRK-7", srv.ids.poll(5, SECONDS))
        val r = srv.recs.poll(5, SECONDS)!!
        assertEquals(now, r.time)
        assertEquals(47.1234567, r.lat, 1e-7)
        assertEquals(17.1234567, r.lon, 1e-7)
        // The fix speed of 2 m/s is 7.2 km/h, which arrives as 7.
        assertEquals(7, r.kmh)
        assertEquals(app.getString(R.string.sending_success), status())
        assertNotNull(notification(9999999))
        // Started again while running (a restart, a redelivered intent), it keeps sending.
        service.startCommand(0, 2)
        fix(47.5, now + 10_000)
        assertEquals(47.5, srv.recs.poll(5, SECONDS)!!.lat, 1e-7)
        service.destroy()
        assertNull(PreferenceSettings(app).trackerSettings)
    }

    @Test fun rejectedTrackerIdStopsServiceWithError() {
        val srv = server(accept = false)
        val service = start(srv.ss.localPort).get()
        fix(47.0, System.currentTimeMillis())
        assertEquals("TRK-7", srv.ids.poll(5, SECONDS))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // A refused id makes the service stop itself and raise notification 1234 naming the
        // vehicle and tracker id, and no record arrives.
        assertEquals("Vehicle: Truck3 Tracker id: TRK-7", notification(1234).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.sending_error_wrong_tracker_id), status())
        assertTrue(srv.recs.isEmpty())
    }

    @Test fun failedFixesAreBufferedUpToLengthAndSentFirst() {
        // The port comes from a socket that is closed at once, so nothing listens there until the
        // server below binds it.
        val port = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        start(port, buffer = 2)
        val t = System.currentTimeMillis()
        // With buffer 2, the fixes at 40, 41 and 42 all fail, and only the last two are kept.
        for (k in 0..2) {
            fix(40.0 + k, t + k * 10_000)
            assertEquals(app.getString(R.string.sending_error_no_connection), status())
        }
        val srv = server(port = port)
        // The next fix sends the buffered records first, oldest first: 41, 42, then 43, each with
        // its own time.
        fix(43.0, t + 30_000)
        val got = List(3) { srv.recs.poll(5, SECONDS)!! }
        assertEquals(listOf(41.0, 42.0, 43.0), got.map { it.lat })
        assertEquals(listOf(t + 10_000, t + 20_000, t + 30_000), got.map { it.time })
        assertEquals(app.getString(R.string.sending_success), status())
    }

    @Test fun gpioStateGoesWithRecordsOnlyWhenEnabled() {
        val srv = server()
        val service = start(srv.ss.localPort, gpio = true)
        fix(45.0, System.currentTimeMillis())
        // With GPIO on, each record carries IO elements 1 and 2; with it off, none.
        assertEquals(listOf(1, 2), srv.recs.poll(5, SECONDS)!!.io)
        service.destroy()
        start(srv.ss.localPort, gpio = false)
        fix(46.0, System.currentTimeMillis())
        assertEquals(emptyList<Int>(), srv.recs.poll(5, SECONDS)!!.io)
    }

    @Test fun gpioWithoutFixReportsAtOnce() {
        val srv = server()
        start(srv.ss.localPort, gpio = true, noFix = true)
        // With no fix available, the service still sends a record at 0, 0 with IO elements 1 and
        // 2, then shows the no-fix status.
        val r = srv.recs.poll(10, SECONDS)!!
        assertEquals(listOf(0.0, 0.0, 1, 2), listOf(r.lat, r.lon) + r.io)
        exec.submit {}.get(20, SECONDS)
        idle()
        assertEquals(app.getString(R.string.sending_error_no_fix), status())
    }
}
