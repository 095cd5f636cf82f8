/*
 * Holds tracker connection and identity settings as plain in-memory fields, with a copy
 * constructor and a helper that picks which tracker id to report.
 */
package com.bravotix.nmp3000quicktracker.settings

import android.content.Context
import android.telephony.TelephonyManager

open class Settings {
    open var ip: String? = "203.0.113.10"
    open var port: Int = 7632
    open var trackerId: String? = ""
    open var isTrackerIdImei: Boolean = true
    open var vehicleName: String? = "Default Name"
    open var trackerBufferLength: Int = 3600
    open var isGPIO: Boolean = false
    open var isGPIONoFix: Boolean = true

    constructor() {
    }

    /**
     * Reads each of the eight values through the source's getters, so copying a PreferenceSettings
     * captures its stored values.
     */
    constructor(settings: Settings) {
        ip = settings.ip
        port = settings.port
        trackerId = settings.trackerId
        isTrackerIdImei = settings.isTrackerIdImei
        vehicleName = settings.vehicleName
        trackerBufferLength = settings.trackerBufferLength
        isGPIO = settings.isGPIO
        isGPIONoFix = settings.isGPIONoFix
    }

    private fun getImeI(context: Context): String? {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.deviceId
        } catch (e: SecurityException) {
            // Without permission the device id is unavailable
        }
        return null
    }

    /**
     * When isTrackerIdImei is set, returns the device id, which is null if the permission is
     * missing. Otherwise returns the configured trackerId.
     */
    fun getActualTrackerId(context: Context): String? {
        return if (isTrackerIdImei) {
            getImeI(context)
        } else trackerId
    }
}
