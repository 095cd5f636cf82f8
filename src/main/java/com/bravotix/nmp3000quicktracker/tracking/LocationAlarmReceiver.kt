/*
 * Handles an alarm broadcast by restarting the LocationFetcher service with the settings carried
 * in the intent. The settings are read from a Parcelable stored under "settings" inside a bundle
 * extra of the same name, and without them nothing is started. If the service is already running,
 * it is stopped first and then started again, in the foreground on API 26 and later.
 */
package com.bravotix.nmp3000quicktracker.tracking

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.bravotix.nmp3000quicktracker.settings.ParcelableSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics

class LocationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The exception is never thrown; it is only recorded in Crashlytics as a non-fatal trace
        // of each alarm.
        val exception = Exception("Alarm reciever: starting service.")
        FirebaseCrashlytics.getInstance().recordException(exception)
        val bundle = intent.getBundleExtra("settings")
        val settings: ParcelableSettings? = bundle?.getParcelable("settings")
        if (settings != null) {
            val appContext = context.applicationContext
            if (isMyServiceRunning(appContext, LocationFetcher::class.java)) {
                val exception2 = Exception("Alarm reciever: restarting already running service.")
                FirebaseCrashlytics.getInstance().recordException(exception2)
                appContext.stopService(LocationFetcher.getStartIntent(appContext, settings))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(LocationFetcher.getStartIntent(appContext, settings))
            } else {
                appContext.startService(LocationFetcher.getStartIntent(appContext, settings))
            }
        }
    }

    /**
     * Matches by class name against the services the ActivityManager reports and returns false
     * when none match.
     */
    private fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningServices = manager.getRunningServices(Int.MAX_VALUE)
        for (service in runningServices) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
