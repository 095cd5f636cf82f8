/*
 * Checks SettingsActivity against stored preferences. open writes a fixed IP, port 5001 and buffer
 * 70 plus the caller's changes, launches the screen and finds its data binding from the IP field.
 * Preferences persist between open calls within a test, so the second screen in the OK/Cancel test
 * starts from what the first one saved.
 */
package com.bravotix.nmp3000quicktracker.settings

import android.view.View
import androidx.databinding.DataBindingUtil
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.databinding.ActivitySettingsBinding
import com.bravotix.nmp3000quicktracker.tracking.LocationFetcher
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun prefs() = PreferenceSettings(app)

    private fun open(cfg: PreferenceSettings.() -> Unit): Pair<SettingsActivity, ActivitySettingsBinding> {
        prefs().run { edit(); ip = "127.0.0.1"; port = 5001; trackerBufferLength = 70; cfg(); save() }
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return a to DataBindingUtil.findBinding<ActivitySettingsBinding>(a.findViewById<View>(R.id.txt_ip)!!)!!
    }

    @Test
    fun showsStoredValuesAndCustomIdFieldOnlyForCustom() {
        // isTrackerIdImei false must check the custom radio button, and the custom details show
        // only while that button is selected.
        val (_, b) = open { trackerId = "T9"; isTrackerIdImei = false; isGPIO = true; terminalLabel2 = "Beta"
            terminalUrl2 = "http://127.0.0.1:9/b"; isTerminalBrowser3Enabled = false; areSettingsLocked = true }
        assertEquals(listOf("127.0.0.1", "5001", "T9", "70", "Beta", "http://127.0.0.1:9/b"),
            listOf(b.txtIp, b.txtPort, b.txtTrackerId, b.txtTrackerBufferLength, b.txtTerminalLabel2, b.txtTerminalUrl2).map { it.text.toString() })
        assertEquals(listOf(true, true, false, true, false),
            listOf(b.radioCustom, b.swGpio, b.swEnableTerminalBrowser3, b.swAreSettingsLocked, b.swEnableTracking).map { it.isChecked })
        val shown = mutableListOf(b.radioCustomDetails.visibility)
        b.radioImeiNumber.performClick(); shown += b.radioCustomDetails.visibility
        b.radioCustom.performClick(); shown += b.radioCustomDetails.visibility
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), shown)
    }

    @Test
    fun okStoresEditsKeepingANonNumericPortAndCancelStoresNothing() {
        // Here the details start hidden, so IMEI is the selected option before the edits.
        val (a, b) = open { trackerSettings = ParcelableSettings(Settings()) }
        assertEquals(View.GONE, b.radioCustomDetails.visibility)
        // The port text 12ab is not a number, so the stored port stays 5001 while the other edits
        // are saved.
        b.txtIp.setText("127.0.0.2"); b.txtPort.setText("12ab"); b.radioCustom.performClick(); b.txtTrackerId.setText("C-1")
        b.txtTrackerBufferLength.setText("120"); b.swEnableTracking.isChecked = true; b.txtTerminalLabel1.setText("Dock")
        b.btnOk.performClick()
        assertTrue(a.isFinishing)
        val p = prefs()
        assertEquals(listOf("127.0.0.2", 5001, "C-1", false, 120, true, "Dock"),
            listOf(p.ip, p.port, p.trackerId, p.isTrackerIdImei, p.trackerBufferLength, p.isTrackingEnabled, p.terminalLabel1))
        // Enabling tracking and pressing OK starts LocationFetcher with the new IP and the custom
        // id C-1.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationFetcher::class.java.name, started.component!!.className)
        val s = started.getBundleExtra("settings")!!.getParcelable<ParcelableSettings>("settings")!!
        assertEquals(listOf("127.0.0.2", "C-1"), listOf(s.ip, s.getActualTrackerId(app)))

        val (c, d) = open { }
        d.txtIp.setText("127.0.0.3"); d.txtPort.setText("6000"); d.radioImeiNumber.performClick(); d.txtTerminalLabel1.setText("X")
        d.btnCancel.performClick()
        assertTrue(c.isFinishing)
        assertEquals(listOf("127.0.0.1", 5001, false, "Dock"), prefs().run { listOf(ip, port, isTrackerIdImei, terminalLabel1) })
        assertNull(shadowOf(app).nextStartedService)
    }
}
