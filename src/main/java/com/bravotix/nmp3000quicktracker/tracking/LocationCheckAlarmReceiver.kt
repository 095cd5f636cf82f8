package com.bravotix.nmp3000quicktracker.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Armed by LocationFetcher 90 s after each start; asks the running LocationFetcher, through its
 * local broadcast, for the 3-minute "not sending" check.
 */
class LocationCheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(
            Intent(LocationFetcher.M_SERVICE_CHECK_IF_IT_IS_RUNNING_BROADCAST_RECEIVER)
        )
    }
}
