/*
 * Opens MainActivity with quicktracker: VIEW links under Robolectric and checks what each link
 * stores, which LocationFetcher start and stop intents it sends, and which toast it shows. Whether
 * tracking runs is faked through the ActivityManager service list that enableTracking sets. The
 * app's requests are read by draining Robolectric's queues of started and stopped services, so
 * each check sees only the intents sent since the previous drain.
 */
package com.bravotix.nmp3000quicktracker.general

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.settings.ParcelableSettings
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.settings.SettingsActivity
import com.bravotix.nmp3000quicktracker.tracking.LocationFetcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fetcher = LocationFetcher::class.java.name
    /**
     * Ends with an empty action value; tests append start, stop or change to it.
     */
    private val link = "quicktracker://x?server=127.0.0.1&port=7001&trackerId=T42&vehicleName=Truck7&action="

    /**
     * setup() runs the activity through create, start and resume, so the link is handled before
     * this returns.
     */
    private fun open(uri: String) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()

    /**
     * Grants the permissions the action links need and stores tracking as enabled. ActivityManager
     * then lists LocationFetcher as running only when running is true, and the app's own starts
     * and stops never update that list.
     */
    private fun enableTracking(running: Boolean) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        PreferenceSettings(app).run { edit(); isTrackingEnabled = true; save() }
        val info = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, LocationFetcher::class.java) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setServices(if (running) listOf(info) else listOf())
    }

    // Settings carried by the LocationFetcher start intents, in order.
    private fun started() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == fetcher }
        .map { it.getBundleExtra("settings")!!.getParcelable<ParcelableSettings>("settings")!! }.toList()

    /**
     * Counts and consumes the queued stop intents aimed at LocationFetcher, ignoring those for
     * other services.
     */
    private fun stopped() = generateSequence { shadowOf(app).nextStoppedService }
        .count { it.component?.className == fetcher }

    @Test
    fun configureLinkStoresSettingsAndSaysSo() {
        // configure=1 only stores the link's fields. The expected list reads trackingEnabled=1 as
        // true and notificationsEnabled=0 as false, with isTrackerIdImei false, and no tracker
        // start follows.
        open("quicktracker://x?configure=1&server=127.0.0.1&port=7001&trackerId=T42&trackingEnabled=1&notificationsEnabled=0")
        val s = PreferenceSettings(app)
        assertEquals(listOf("127.0.0.1", 7001, "T42", false, true, false),
            listOf(s.ip, s.port, s.trackerId, s.isTrackerIdImei, s.isTrackingEnabled, s.isNotificationEnabled))
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<ParcelableSettings>(), started())
    }

    @Test
    fun startLinkStartsTrackingWithTheLinkSettings() {
        // Tracking is not listed as running, so start must send exactly one start intent carrying
        // the link's server, port, id and vehicleName, and no stop.
        enableTracking(false)
        open(link + "start")
        val s = started().single()
        assertEquals(listOf("127.0.0.1", 7001, "T42", false, "Truck7"),
            listOf(s.ip, s.port, s.trackerId, s.isTrackerIdImei, s.vehicleName))
        assertEquals(0, stopped())
    }

    @Test
    fun stopAndChangeLinksFollowTheRunningState() {
        // With LocationFetcher listed as running, start sends nothing and stop sends one stop
        // intent. The faked state does not change, so the first change also stops.
        enableTracking(true)
        open(link + "start")
        assertEquals(0, started().size + stopped())
        open(link + "stop")
        assertEquals(listOf(0, 1), listOf(started().size, stopped()))
        // change toggles: a running tracker is stopped, a stopped one starts with the new settings
        open(link + "change")
        assertEquals(listOf(0, 1), listOf(started().size, stopped()))
        // Once it is listed as stopped, change starts with the link's vehicle and stop has nothing
        // to stop.
        enableTracking(false)
        open(link + "change")
        assertEquals("Truck7", started().single().vehicleName)
        open(link + "stop")
        assertEquals(0, started().size + stopped())
    }

    @Test
    fun actionLinksAreRefusedWhenTrackingIsDisabled() {
        // Permissions are granted but tracking is never enabled in the preferences, so the start
        // link is refused with a toast and the activity finishes itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        val c = open(link + "start")
        assertEquals(listOf<ParcelableSettings>(), started())
        assertEquals(app.getString(R.string.tracking_disabled), ShadowToast.getTextOfLatestToast())
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun bufferLengthSavedInSettingsIsTheOneTrackingUses() {
        // Saves a buffer length of 25 through the settings screen's OK button. The test then
        // checks that the main screen's start button passes that same value and IP to
        // LocationFetcher.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<EditText>(R.id.txt_tracker_buffer_length)!!.setText("25")
        settings.findViewById<EditText>(R.id.txt_ip)!!.setText("127.0.0.1")
        settings.findViewById<Button>(R.id.btnOk)!!.performClick()
        enableTracking(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btn_start_stop)!!.performClick()
        val s = started().single()
        assertEquals(listOf("127.0.0.1", 25), listOf(s.ip, s.trackerBufferLength))
    }
}
