/*
 * Keeps the app's configuration in a private SharedPreferences file and exposes each entry as a
 * typed property, overriding the base Settings fields with stored values. Every getter reads the
 * preferences directly and returns a per-key default when nothing is stored. Setters only stage
 * changes: callers must call edit() first, then assign properties, then call save() to commit
 * them. Assignments made with no open editor are dropped. The notification subscriptions and
 * tracker settings are stored as Gson JSON strings.
 */
package com.bravotix.nmp3000quicktracker.settings

import android.content.Context
import android.content.SharedPreferences
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.notification.NotificationSubscriptionList
import com.google.gson.Gson
import java.util.ArrayList

class PreferenceSettings(context: Context) : Settings() {
    /**
     * Getters read from this instance, so changes still staged in the editor stay invisible until
     * save() commits them.
     */
    private val preferences: SharedPreferences
    /**
     * Null until edit() is called, and each set helper skips its write while it is null. Nothing
     * resets it after save(), so later assignments keep going into the same editor until edit()
     * replaces it.
     */
    private var preferencesEditor: SharedPreferences.Editor? = null

    /**
     * Overriding the base fields means code holding a plain Settings reference to this object
     * reads and writes stored preferences.
     */
    override var ip: String?
        get() = getString("Ip", "203.0.113.10")
        set(value) = setString("Ip", value)

    override var port: Int
        get() = getInt("Port", 7633)
        set(value) = setInt("Port", value)

    override var trackerId: String?
        get() = getString("TrackerId", "").toString()
        set(value) = setString("TrackerId", value)

    override var isTrackerIdImei: Boolean
        get() = getBoolean("IsTrackerIdImei", true)
        set(value) = setBoolean("IsTrackerIdImei", value)

    /**
     * The fallback is the base class's own vehicleName field, so an unset key reads as whatever
     * that field holds.
     */
    override var vehicleName: String?
        get() = getString("VehicleName", super.vehicleName)
        set(value) = setString("VehicleName", value)

    /**
     * Position and size of the status head are separate keys; X and Y stay consistent only if both
     * are set before the same save().
     */
    var statusHeadX: Int
        get() = getInt("StatusHeadX", 0)
        set(value) = setInt("StatusHeadX", value)

    var statusHeadY: Int
        get() = getInt("StatusHeadY", 0)
        set(value) = setInt("StatusHeadY", value)

    var statusHeadWidth: Int
        get() = getInt("StatusHeadWidth", 500)
        set(value) = setInt("StatusHeadWidth", value)

    var statusHeadHeight: Int
        get() = getInt("StatusHeadHeight", 500)
        set(value) = setInt("StatusHeadHeight", value)

    var statusHeadOpened: Boolean
        get() = getBoolean("StatusHeadOpened", false)
        set(value) = setBoolean("StatusHeadOpened", value)

    var notifications: NotificationSubscriptionList
        get() {
            val notificationString = getString(
                "notifications", null
            )
            // A missing or unparsable value yields an empty list
            return try {
                // Each read deserializes a new object, so changing the returned list stores
                // nothing until it is assigned back through the setter.
                Gson().fromJson(
                    notificationString, NotificationSubscriptionList::class.java
                )
            } catch (ex: Exception) {
                // A parse or type failure is swallowed so a corrupt stored value cannot break the
                // getter; the bad string stays in storage until the setter overwrites it.
                null
            } ?: NotificationSubscriptionList(ArrayList())
        }
        set(value) {
            // The whole list is serialized and replaces the previous JSON string, staged like any
            // other setter.
            val notificationString = Gson().toJson(value)
            setString(
                "notifications", notificationString
            )
        }

    var isTrackingEnabled: Boolean
        get() = getBoolean("IsTrackingEnabled", false)
        set(value) = setBoolean("IsTrackingEnabled", value)

    var isNotificationEnabled: Boolean
        get() = getBoolean("IsNotificationEnabled", true)
        set(value) = setBoolean("IsNotificationEnabled", value)

    var isTrackingTabEnabled: Boolean
        get() = getBoolean("IsTrackingTabEnabled", true)
        set(value) = setBoolean("IsTrackingTabEnabled", value)

    var areSettingsLocked: Boolean
        get() = getBoolean("AreSettingsLocked", false)
        set(value) = setBoolean("AreSettingsLocked", value)

    /**
     * The numbered suffixes 1 to 3 each form one terminal slot: browser flag, URL, label,
     * status-head flag, cookie, initial scale and scroll positions share the digit, so a new slot
     * needs a full set of keys with that suffix.
     */
    var isTerminalBrowser1Enabled: Boolean
        get() = getBoolean("IsTerminalBrowser1Enabled", true)
        set(value) = setBoolean("IsTerminalBrowser1Enabled", value)

    var terminalUrl1: String?
        get() = getString("TerminalUrl1", "https://terminal-a.example")
        set(value) = setString("TerminalUrl1", value)

    var terminalLabel1: String?
        get() = getString("TerminalLabel1", "DCL")
        set(value) = setString("TerminalLabel1", value)

    var isStatusHead1Enabled: Boolean
        get() = getBoolean("IsStatusHead1Enabled", false)
        set(value) = setBoolean("IsStatusHead1Enabled", value)

    var isTerminalBrowser2Enabled: Boolean
        get() = getBoolean("IsTerminalBrowser2Enabled", true)
        set(value) = setBoolean("IsTerminalBrowser2Enabled", value)

    var terminalUrl2: String?
        get() = getString("TerminalUrl2", "https://terminal-b.example")
        set(value) = setString("TerminalUrl2", value)

    var terminalLabel2: String?
        get() = getString("TerminalLabel2", "DCM")
        set(value) = setString("TerminalLabel2", value)

    var isStatusHead2Enabled: Boolean
        get() = getBoolean("IsStatusHead2Enabled", false)
        set(value) = setBoolean("IsStatusHead2Enabled", value)

    var isTerminalBrowser3Enabled: Boolean
        get() = getBoolean("IsTerminalBrowser3Enabled", true)
        set(value) = setBoolean("IsTerminalBrowser3Enabled", value)

    var terminalUrl3: String?
        get() = getString("TerminalUrl3", "https://terminal-c.example")
        set(value) = setString("TerminalUrl3", value)

    var terminalLabel3: String?
        get() = getString("TerminalLabel3", "Quicktrac")
        set(value) = setString("TerminalLabel3", value)

    var isStatusHead3Enabled: Boolean
        get() = getBoolean("IsStatusHead3Enabled", false)
        set(value) = setBoolean("IsStatusHead3Enabled", value)

    var cookie1: String?
        get() = getString("Cookie1", "")
        set(value) = setString("Cookie1", value)

    var cookie2: String?
        get() = getString("Cookie2", "")
        set(value) = setString("Cookie2", value)

    var cookie3: String?
        get() = getString("Cookie3", "")
        set(value) = setString("Cookie3", value)

    var initialScale1: Float
        get() = getFloat("InitialScale1", 1.0f)
        set(value) = setFloat("InitialScale1", value)

    var initialScale2: Float
        get() = getFloat("InitialScale2", 1.0f)
        set(value) = setFloat("InitialScale2", value)

    var initialScale3: Float
        get() = getFloat("InitialScale3", 1.0f)
        set(value) = setFloat("InitialScale3", value)

    var scrollPositionX1: Int
        get() = getInt("ScrollPositionX1", 0)
        set(value) = setInt("ScrollPositionX1", value)

    var scrollPositionX2: Int
        get() = getInt("ScrollPositionX2", 0)
        set(value) = setInt("ScrollPositionX2", value)

    var scrollPositionX3: Int
        get() = getInt("ScrollPositionX3", 0)
        set(value) = setInt("ScrollPositionX3", value)

    var scrollPositionY1: Int
        get() = getInt("ScrollPositionY1", 0)
        set(value) = setInt("ScrollPositionY1", value)

    var scrollPositionY2: Int
        get() = getInt("ScrollPositionY2", 0)
        set(value) = setInt("ScrollPositionY2", value)

    var scrollPositionY3: Int
        get() = getInt("ScrollPositionY3", 0)
        set(value) = setInt("ScrollPositionY3", value)

    override var trackerBufferLength: Int
        get() = getInt("TrackerBufferLength", 3600)
        set(value) = setInt("TrackerBufferLength", value)

    var isVolumeOverride: Boolean
        get() = getBoolean("IsVolumeOverride", true)
        set(value) = setBoolean("IsVolumeOverride", value)

    var isGarmin: Boolean
        get() = getBoolean("IsGarmin", false)
        set(value) = setBoolean("IsGarmin", value)

    override var isGPIO: Boolean
        get() = getBoolean("IsGPIO", false)
        set(value) = setBoolean("IsGPIO", value)

    override var isGPIONoFix: Boolean
        get() = getBoolean("IsGPIONoFix", false)
        set(value) = setBoolean("IsGPIONoFix", value)

    /**
     * Calling this again points the field at a fresh editor, which discards any values staged in
     * the previous one and not yet saved.
     */
    fun edit() {
        preferencesEditor = preferences.edit()
    }

    fun save(): Boolean {
        // Commits synchronously on the calling thread and returns whether the write succeeded.
        // Returns false without touching storage when edit() was never called.
        return preferencesEditor != null && preferencesEditor!!.commit()
    }

    /**
     * The get helpers pass straight through to SharedPreferences, which throws ClassCastException
     * when a key holds another type, so each key must always be written with the same type.
     */
    private fun getString(key: String, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    private fun setString(key: String, value: String?) {
        if (preferencesEditor != null) {
            preferencesEditor!!.putString(key, value)
        }
    }

    private fun getInt(key: String, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    private fun setInt(key: String, value: Int) {
        if (preferencesEditor != null) {
            preferencesEditor!!.putInt(key, value)
        }
    }

    private fun getFloat(key: String, defaultValue: Float): Float {
        return preferences.getFloat(key, defaultValue)
    }

    private fun setFloat(key: String, value: Float) {
        if (preferencesEditor != null) {
            preferencesEditor!!.putFloat(key, value)
        }
    }

    private fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    private fun setBoolean(key: String, value: Boolean) {
        if (preferencesEditor != null) {
            preferencesEditor!!.putBoolean(key, value)
        }
    }

    var trackerSettings: ParcelableSettings?
        get() {
            // Unlike notifications there is no fallback here: an absent key yields null, and a
            // malformed string makes fromJson throw to the caller.
            val s = getString("TrackerSettings", null)
            val gson = Gson()
            return gson.fromJson(s, ParcelableSettings::class.java)
        }
        set(value) {
            val gson = Gson()
            // Assigning null serializes to the JSON text null, which reads back as null.
            val s = gson.toJson(value)
            setString("TrackerSettings", s)
        }

    init {
        // The file is named by the app_name string resource and opened in private mode, so
        // changing that resource makes every getter read from a different, empty file.
        preferences =
            context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
    }
}
