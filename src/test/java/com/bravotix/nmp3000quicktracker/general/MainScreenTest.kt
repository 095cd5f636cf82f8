/*
 * Drives MainActivity's main screen through Robolectric, with preferences written before launch
 * and the app-wide view model changed afterwards. start stores settings, launches the activity and
 * finds its data binding from the tabs view. Each check first idles the main looper for 100 ms so
 * bindings and posted work apply before views are read.
 */
package com.bravotix.nmp3000quicktracker.general

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.databinding.ActivityMainBinding
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.settings.SettingsActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication() as QuickTracker

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun start(cfg: PreferenceSettings.() -> Unit): Pair<MainActivity, ActivityMainBinding> {
        // Points all three terminal URLs at a loopback address before the caller's block runs, so
        // the block can still override them.
        PreferenceSettings(app).run { edit(); val u = "http://127.0.0.1:9/"; terminalUrl1 = u; terminalUrl2 = u; terminalUrl3 = u; cfg(); save() }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return a to DataBindingUtil.findBinding<ActivityMainBinding>(a.findViewById<View>(R.id.tabs)!!)!!
    }

    private fun vis(v: View) = v.visibility == View.VISIBLE

    @Test
    fun tabsFollowSettingsAndEachShowsOnlyItsPanel() {
        val (_, b) = start { isTerminalBrowser2Enabled = false; terminalLabel1 = "Alpha"; terminalLabel3 = "Gamma" }
        assertEquals(listOf("Tracking", "Alpha", "Gamma"), (0 until b.tabs.tabCount).map { b.tabs.getTabAt(it)!!.text.toString() })
        // Panel 0 is the parent of the start/stop layout; panels 1 to 3 are the three web views.
        val panels = listOf(b.layoutStartStop.parent as View, b.refreshWebView1, b.refreshWebView2, b.refreshWebView3)
        // Pairs of tab index and expected panel. With browser 2 disabled, the third tab (index 2)
        // is Gamma and shows panel 3, and returning to tab 0 shows the tracking panel again.
        for ((index, tag) in listOf(0 to 0, 1 to 1, 2 to 3, 0 to 0)) {
            b.tabs.getTabAt(index)!!.select()
            idle()
            assertEquals("tab $index", panels.map { it == panels[tag] }, panels.map { vis(it) })
        }
    }

    @Test
    fun viewModelReachesItsViewsAndEnabledFlagsHidePanels() {
        // Tracking disabled hides the start/stop, last-sent and vehicle groups. Notifications
        // enabled shows the notification label with the empty-notifications text.
        val (a, b) = start { isTrackingEnabled = false; isNotificationEnabled = true }
        val sent = a.findViewById<ViewGroup>(R.id.layoutLastSent)!!
        val vehicle = a.findViewById<ViewGroup>(R.id.layoutVehicle)!!
        val notif = b.lblNotification.parent as View
        assertEquals(listOf(false, false, false, true), listOf(b.layoutStartStop, sent, vehicle, notif).map { vis(it) })
        assertEquals(a.getString(R.string.empty_notifications), b.lblNotification.text.toString())
        val vm = app.viewModel
        // These setters on the shared view model must reach the views through data binding after
        // one idle, and they flip both enabled flags.
        vm.setVehicleName("Truck 7"); vm.setTrackerId("T-42"); vm.setLastSuccessfulSent(Date(0)); vm.setNotSent(true)
        vm.setLastLocationSent("Sent OK"); vm.setSubscriptions("Gate: Truck 7"); vm.setTrackingEnabled(true); vm.setNotificationEnabled(false)
        idle()
        val text = { g: ViewGroup, i: Int -> (g.getChildAt(i) as TextView).text.toString() }
        assertEquals(listOf("Truck 7", "T-42", vm.lastSuccessfulSent.get(), "Sent OK"), listOf(text(vehicle, 0), text(vehicle, 1), text(sent, 0), text(sent, 1)))
        // setNotSent(true) gives the first last-sent field a red background; setNotSent(false)
        // below turns it back to color 0.
        assertEquals(a.getColor(R.color.red), (sent.getChildAt(0).background as ColorDrawable).color)
        assertEquals("Gate: Truck 7", b.lblNotificationsContent.text.toString())
        assertEquals(a.getString(R.string.lblNotification), b.lblNotification.text.toString())
        assertEquals(listOf(true, true, true, false), listOf(b.layoutStartStop, sent, vehicle, notif).map { vis(it) })
        vm.setNotSent(false)
        idle()
        assertEquals(0, (sent.getChildAt(0).background as ColorDrawable).color)
    }

    @Test
    fun lockedSettingsAskForThePassword() {
        val (a, b) = start { areSettingsLocked = true }
        // The first password is refused and starts nothing, while the second opens
        // SettingsActivity. The dialog closes in both cases.
        for (pw in listOf("1", "114145")) {
            b.settingsButton.performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()!!
            (shadowOf(d).view as EditText).setText(pw)
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertFalse(d.isShowing)
            assertEquals(pw, if (pw == "1") null else SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity?.component?.className)
        }
    }
}
