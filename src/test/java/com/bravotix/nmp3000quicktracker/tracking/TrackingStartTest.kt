/*
 * Checks, under Robolectric, how the LocationFetcher tracking service starts and stops, from the
 * main screen's start/stop button and from the alarm set when the service's task is removed. The
 * tests read started and stopped service intents from the shadow application's queues. Helpers
 * empty those queues before each step and make the ActivityManager shadow report LocationFetcher
 * as running, which turns a button click into a stop. Each started intent carries its settings as
 * a parcelable inside a bundle extra, and trackerId() unpacks it so the test can match the start
 * to the settings it stored.
 */
package com.bravotix.nmp3000quicktracker.tracking

import android.Manifest.permission.*
import android.app.ActivityManager
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.general.MainActivity
import com.bravotix.nmp3000quicktracker.general.QuickTracker
import com.bravotix.nmp3000quicktracker.settings.ParcelableSettings
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.settings.Settings
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TrackingStartTest {
    private val app = RuntimeEnvironment.getApplication() as QuickTracker
    /**
     * Each nextStartedService or nextStoppedService read removes the head of its queue and returns
     * null once the queue is empty.
     */
    private val shadowApp = shadowOf(app)

    /**
     * Replaces the shadow's whole running list with just LocationFetcher, so any service reported
     * running before is dropped.
     */
    private fun markRunning() = shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
        listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, LocationFetcher::class.java) }))

    /**
     * The bundle extra "settings" holds a ParcelableSettings under the same key; each !! fails the
     * test if a level is missing.
     */
    private fun Intent.trackerId() = getBundleExtra("settings")!!.getParcelable<ParcelableSettings>("settings")!!.trackerId

    /**
     * The loop body is empty: the getters remove entries as a side effect, so this pops both
     * queues until both are null. It keeps intents from activity setup or service creation from
     * being read as ones the next step caused.
     */
    private fun drain() { while (shadowApp.nextStartedService != null || shadowApp.nextStoppedService != null) Unit }

    @Test fun startButtonAsksPermissionOffersSettingsThenStartsAndStops() {
        // Stores a fixed id with the IMEI option off, so the started intent must carry "BTN-1".
        PreferenceSettings(app).run { edit(); trackerId = "BTN-1"; isTrackerIdImei = false; save() }
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.btn_start_stop)!!
        // Drops whatever setup queued, so the null checks below see only what the clicks cause.
        drain()
        // With no permissions granted, the click only requests fine location and starts nothing.
        button.performClick()
        assertTrue(ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(shadowApp.nextStartedService)

        shadowApp.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE)
        // Permissions are now granted but both providers are off, so the click shows an alert
        // dialog instead of starting.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        button.performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowApp.nextStartedService)

        // Enabling GPS alone is enough for the next click to start tracking.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        button.performClick()
        val started = shadowApp.nextStartedService
        assertEquals(LocationFetcher::class.java.name, started.component?.className)
        assertEquals("BTN-1", started.trackerId())

        // With LocationFetcher reported running, the same button stops it and starts nothing.
        markRunning()
        button.performClick()
        assertEquals(LocationFetcher::class.java.name, shadowApp.nextStoppedService.component?.className)
        assertNull(shadowApp.nextStartedService)
    }

    /**
     * onTaskRemoved must schedule an alarm for LocationAlarmReceiver. Firing it while the service
     * is reported running stops LocationFetcher and starts it again with the settings it was first
     * given.
     */
    @Test fun alarmAfterTaskRemovedRestartsTrackingWithItsSettings() {
        val settings = Settings().apply { ip = "127.0.0.1"; trackerId = "ALM-3"; isTrackerIdImei = false }
        val service = Robolectric.buildService(LocationFetcher::class.java, LocationFetcher.getStartIntent(app, settings))
            .create().startCommand(0, 1)
        service.get().onTaskRemoved(null)
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single{} fails the test unless exactly one scheduled alarm targets the receiver.
        val alarm = am.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.component?.className == LocationAlarmReceiver::class.java.name
        }
        markRunning()
        // Removes the intents from building the service, so only the alarm's effects are checked.
        drain()
        am.fireAlarm(alarm)
        // Runs the broadcast the fired alarm delivers on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LocationFetcher::class.java.name, shadowApp.nextStoppedService.component?.className)
        val started = shadowApp.nextStartedService
        assertEquals(LocationFetcher::class.java.name, started.component?.className)
        assertEquals("ALM-3", started.trackerId())
        service.destroy()
    }
}
