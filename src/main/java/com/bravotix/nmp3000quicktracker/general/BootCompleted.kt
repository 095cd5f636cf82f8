/*
 * Restarts background services when this receiver fires: it reads stored preferences, then starts
 * StatusHeadService if any of the three status head flags is set, and LocationFetcher if tracker
 * settings exist. Each service is started only when the running-services list shows no instance of
 * its class. On Android 8.0 and later, startForegroundService is used instead of startService.
 */
package com.bravotix.nmp3000quicktracker.general

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.tracking.LocationFetcher
import com.bravotix.nmp3000quicktracker.webbrowser.StatusHeadService

class BootCompleted : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val settings = PreferenceSettings(context.applicationContext)

        // Any one enabled head is enough, and the service is started once rather than once per
        // head.
        if(settings.isStatusHead1Enabled || settings.isStatusHead2Enabled || settings.isStatusHead3Enabled){
            if(!isMyServiceRunning(context.applicationContext, StatusHeadService::class.java)){
                val terminalIntent = Intent(context.applicationContext, StatusHeadService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(terminalIntent)
                } else {
                    context.startService(terminalIntent)
                }
            }
        }

        // Null tracker settings mean nothing is configured, so the location service stays stopped.
        if(settings.trackerSettings != null) {
            if (!isMyServiceRunning(context.applicationContext, LocationFetcher::class.java)) {
                val trackerIntent = LocationFetcher.getStartIntent(context.applicationContext, settings.trackerSettings!!)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(trackerIntent)
                } else {
                    context.startService(trackerIntent)
                }
            }
        }
    }

    private fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches fully qualified class names against every service the system reports;
        // Integer.MAX_VALUE asks for no limit on the list size.
        for (service in manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.name == service.service.className)
                return true
        return false
    }
}
