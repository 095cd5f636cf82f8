/*
 * Holds the tracker's connection and identity settings with defaults, and works out the tracker ID
 * either from the device IMEI or from the stored trackerId.
 */
package com.bravotix.nmp3000quicktracker

import android.content.Context
import android.telephony.TelephonyManager

open class Settings {
    open var ip = "203.0.113.10"
    open var port = 7632
    open var trackerId = ""
    open var isTrackerIdImei = true
    open var vehicleName = "Default Name"
    open var trackerBufferLength = 3600

    constructor()

    /**
     * Copies each of the six fields from another instance.
     */
    constructor(settings: Settings) {
        ip = settings.ip
        port = settings.port
        trackerId = settings.trackerId
        isTrackerIdImei = settings.isTrackerIdImei
        vehicleName = settings.vehicleName
        trackerBufferLength = settings.trackerBufferLength
    }

    /**
     * Gives null when the telephony permission is missing, because the SecurityException is
     * caught.
     */
    private fun getImeI(context: Context): String? {
        var deviceId: String? = null
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            deviceId = telephonyManager!!.deviceId
        } catch (e: SecurityException) {
            // Permission not yet granted - return null
        }
        return deviceId
    }

    /**
     * With isTrackerIdImei true, which is the default, trackerId is ignored and the result may be
     * null.
     */
    fun getActualTrackerId(context: Context): String? {
        return if (isTrackerIdImei) getImeI(context) else trackerId
    }
}
