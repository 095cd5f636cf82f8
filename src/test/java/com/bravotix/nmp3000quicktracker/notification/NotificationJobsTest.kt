/*
 * Checks the app's terminal notification subscriptions and its push handling against a local HTTP
 * server. The server records each JSON body posted to /notifications and replies with whatever the
 * swappable answer function returns. Tests then pump the main looper while the app's requests run
 * on other threads, until stored subscriptions or screen texts change. Pushes are delivered by
 * building RemoteFirebaseMessagingService with a messaging-event intent, and notifications,
 * started services and notification volume are read back through Robolectric shadows.
 */
package com.bravotix.nmp3000quicktracker.notification

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.general.MainActivity
import com.bravotix.nmp3000quicktracker.settings.ParcelableSettings
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.settings.Settings
import com.bravotix.nmp3000quicktracker.tracking.LocationFetcher
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written on the server's thread and read on the test thread, hence the concurrent list.
     */
    private val bodies = CopyOnWriteArrayList<Map<*, *>>()
    /**
     * Counts replies that were fully written, so a test can wait until every recorded request has
     * been answered.
     */
    private val answered = AtomicInteger()
    /**
     * Maps a request body to the raw response text. It returns "true" until a test replaces it,
     * and is volatile because the server thread reads it.
     */
    @Volatile private var answer: (Map<*, *>) -> String = { "true" }
    /**
     * Port 0 picks a free loopback port. The server starts when the test instance is built and is
     * stopped after each test.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/notifications") { ex ->
            val body = Gson().fromJson(ex.requestBody.readBytes().decodeToString(), Map::class.java)
            bodies.add(body)
            val out = answer(body).toByteArray()
            // An empty answer goes out as a 200 with no body (length -1); the resume test expects
            // that reply to drop the subscription.
            ex.sendResponseHeaders(200, if (out.isEmpty()) -1 else out.size.toLong())
            ex.responseBody.use { it.write(out) }
            answered.incrementAndGet()
        }
        start()
    }
    private val address = "http://127.0.0.1:${server.address.port}/notifications"
    /**
     * A getter, so every read builds a fresh PreferenceSettings and sees whatever the app has
     * saved since.
     */
    private val prefs get() = PreferenceSettings(app)
    /**
     * The messaging token the app is expected to send as firebaseId.
     */
    private val firebaseId = FirebaseMessaging.getInstance().token.result

    @After fun stop() = server.stop(0)

    /**
     * Polls the condition for up to 5 s of real time, advancing the main looper 50 ms and sleeping
     * 20 ms per round so both posted callbacks and network threads progress. It then asserts that
     * the condition holds.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    private fun link(query: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("quicktracker://x?$query"))).setup()

    private fun store(block: PreferenceSettings.() -> Unit) = prefs.run { edit(); block(); save() }

    private val subscribeLink = "action=notifications&address=$address&terminalId=T1&terminalName=Depot&token=K"

    @Test fun notificationsLinkSubscribesAtTerminalAndStoresSubscription() {
        // A link without its token subscribes nothing.
        link(subscribeLink.substringBefore("&token"))
        // About 300 ms of real time and 500 ms of looper time pass with no request: the link
        // without its token posted nothing.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(30) }
        assertTrue(bodies.isEmpty())

        link(subscribeLink)
        // The subscribe request must carry the terminal id, the device's firebaseId, the token,
        // action subscribe and useBackgroundService true. The saved subscription keeps the
        // address, terminal name, token and firebaseId.
        waitFor { prefs.notifications.subscriptions.isNotEmpty() }
        assertEquals(listOf(mapOf("terminalId" to "T1", "firebaseId" to firebaseId, "token" to "K",
            "action" to "subscribe", "useBackgroundService" to true)), bodies)
        val s = prefs.notifications.subscriptions.single()
        assertEquals(listOf(address, "Depot", "K", firebaseId),
            listOf(s.url, s.terminalName, s.notificationRequest?.token, s.notificationRequest?.firebaseId))
    }

    @Test fun notificationsLinkRefusedWhenNotificationsDisabled() {
        // With notifications disabled, the subscribe link only shows the toast: no request is made
        // and nothing is stored.
        store { isNotificationEnabled = false }
        link(subscribeLink)
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(30) }
        assertEquals(app.getString(R.string.notification_disabled), ShadowToast.getTextOfLatestToast())
        assertTrue(bodies.isEmpty())
        assertTrue(prefs.notifications.subscriptions.isEmpty())
    }

    /**
     * The name is appended as a query to the server address, so each subscription has its own URL
     * yet reaches the same /notifications handler.
     */
    private fun sub(name: String, token: String, id: String = firebaseId) = NotificationSubscription(
        "$address?$name", name, null, NotificationRequest("T1", id, token, "subscribe", true))

    @Test fun resumeChecksEachSubscriptionAndDropsUnansweredOrStale() {
        // Three subscriptions: Depot and Old share token K, but Old was made with a different
        // firebaseId, and Yard uses token Z.
        store { notifications = NotificationSubscriptionList(arrayListOf(
            sub("Depot", "K"), sub("Yard", "Z"), sub("Old", "K", "stale-id"))) }
        // Token K is answered with the JSON string Truck 7, and any other token with JSON null.
        answer = { if (it["token"] == "K") "\"Truck 7\"" else "null" }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val view = { id: Int -> controller.get().findViewById<TextView>(id)!!.text.toString() }
        waitFor { view(R.id.lblNotificationsContent) == "Depot: Truck 7" }
        // Every subscription was checked with action checkstatus, yet only Depot survives. Yard
        // got null, and Old is dropped even though its token is answered.
        assertEquals(setOf("K" to firebaseId, "Z" to firebaseId, "K" to "stale-id"),
            bodies.map { it["token"] to it["firebaseId"] }.toSet())
        assertTrue(bodies.all { it["action"] == "checkstatus" })
        assertEquals(listOf("Depot" to "Truck 7"),
            prefs.notifications.subscriptions.map { it.terminalName to it.vehicleName })

        // each start step checked the subscriptions in its own round: let every round end first
        waitFor { answered.get() == bodies.size }
        // Sleeping 1 s and then clearing bodies keeps late requests from the first rounds out of
        // the next check.
        Thread.sleep(1000)
        answer = { "" }
        bodies.clear()
        // Pausing and resuming triggers a new check. The empty reply drops Depot, leaving no
        // subscriptions and the empty-notifications label.
        controller.pause().resume()
        waitFor { view(R.id.lblNotification) == app.getString(R.string.empty_notifications) }
        assertEquals("K", bodies.first()["token"])
        assertTrue(prefs.notifications.subscriptions.isEmpty())
    }

    /**
     * The action is the one Firebase uses to deliver messages to its messaging service.
     */
    private fun pushIntent(vararg extras: Pair<String, String>) =
        Intent("com.google.firebase.MESSAGING_EVENT").also { i -> extras.forEach { (k, v) -> i.putExtra(k, v) } }

    /**
     * Each call builds, creates and starts a new service instance. The returned controller lets a
     * test deliver a later push to that same instance.
     */
    private fun push(vararg extras: Pair<String, String>) =
        Robolectric.buildService(RemoteFirebaseMessagingService::class.java, pushIntent(*extras)).create().startCommand(0, 1)

    @Test fun pushShowsNotificationOpeningMainActivityAndStartsTracking() {
        // Stored tracker settings give the push something to start LocationFetcher with.
        store { trackerSettings = ParcelableSettings(Settings().apply { ip = "127.0.0.1" }) }
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = { audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) }
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0)
        // The gcm.n.* extras form a notification payload. Tag 42 becomes the notification id, and
        // lowAlarm is appended to the channel id.
        push("gcm.n.title" to "Gate", "gcm.n.body" to "Truck at gate", "gcm.n.tag" to "42",
            "url" to "https://terminal/x", "sound" to "lowAlarm")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val n = nm.getNotification(42)
        assertEquals(app.getString(R.string.remote_notification_channel_id) + "lowAlarm", n.channelId)
        assertEquals("Gate", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Truck at gate", n.extras.getString(Notification.EXTRA_TEXT))
        val opened = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("https://terminal/x", opened.getStringExtra("url"))
        assertEquals(LocationFetcher::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // While the push sounds, the notification stream is raised to its maximum; 5 s of looper
        // time later it is back at the 2 set above.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), volume())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(2, volume())

        // data-only push while tracking already runs: shown from data, tracking not started again
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, LocationFetcher::class.java) }))
        // Plain title, body and tag extras act as a data-only push, and tag 7 becomes the
        // notification id.
        push("title" to "Alarm", "body" to "Siren", "tag" to "7", "sound" to "alarm")
        assertEquals("Alarm", nm.getNotification(7).extras.getString(Notification.EXTRA_TITLE))
        assertNull(shadowOf(app).nextStartedService)

        // A second push before the first one's volume is restored: the user's volume still comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The pushes tagged 8 and 9 reach the same service instance 2 s apart, so the second
        // starts while the volume is still raised.
        val service = push("title" to "Gate", "body" to "Truck 8", "tag" to "8")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        service.withIntent(pushIntent("title" to "Gate", "body" to "Truck 9", "tag" to "9")).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(2, volume())
    }
}
