/*
 * Tests the floating status head, an overlay window run by StatusHeadService, and how it is
 * reached from MainActivity and from boot. The head shows the enabled terminal pages in tabs, can
 * be opened, dragged and resized, and ends when dropped on an exit area. setUp stores three
 * terminal URLs, enables heads 1 and 3 and grants the overlay permission; some tests override
 * this. Windows are read from the window manager shadow's views list. head() picks the window
 * holding the tabs, and any other window is the exit area shown while dragging. Touch helpers send
 * synthetic events and idle the main looper after each, so posted work finishes before the
 * assertions.
 */
package com.bravotix.nmp3000quicktracker.webbrowser

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.TextView
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.general.BootCompleted
import com.bravotix.nmp3000quicktracker.general.MainActivity
import com.bravotix.nmp3000quicktracker.settings.ParcelableSettings
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.tracking.LocationFetcher
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StatusHeadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * ServerSocket(0) picks a free loopback port, and use closes the socket again, so nothing
     * listens there; only the URL strings matter.
     */
    private val base = "http://127.0.0.1:" + ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
    /**
     * A getter, so each read builds a new PreferenceSettings and sees what the service has saved
     * since.
     */
    private val prefs get() = PreferenceSettings(app)
    /**
     * Lists the windows currently added through the window manager; a window removed by the
     * service disappears from it.
     */
    private val views get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    @Before
    fun setUp() {
        prefs.apply {
            edit(); isStatusHead1Enabled = true; isStatusHead3Enabled = true
            terminalUrl1 = "$base/t1"; terminalUrl2 = "$base/t2"; terminalUrl3 = "$base/t3"
            terminalLabel1 = "T1"; terminalLabel3 = "T3"; save()
        }
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * The !! fails the test if the view holds no view with that id.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Down time and event time are both "now", with meta state 0; idling afterwards lets the
     * handlers' posted work run.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        idle()
    }

    /**
     * Always starts at (100, 100), so only the delta (dx, dy) matters to the code under test.
     */
    private fun drag(v: View, dx: Float, dy: Float) {
        touch(v, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(v, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy)
        touch(v, MotionEvent.ACTION_UP, 100f + dx, 100f + dy)
    }

    /**
     * With no state, the "webView" extra is put as a null bundle.
     */
    private fun startHead(state: Bundle? = null) = Robolectric.buildService(StatusHeadService::class.java,
        Intent(app, StatusHeadService::class.java).putExtra("webView", state)).create().startCommand(0, 1)
        .also { idle() }

    /**
     * single fails unless exactly one window holds the tabs, i.e. the exit area window has none.
     */
    private fun head() = views.single { it.findViewById<View>(R.id.tabs) != null }

    @Test
    fun mainActivityAsksForOverlayPermissionThenHandsOverToStatusHead() {
        ShadowSettings.setCanDrawOverlays(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.action)
        assertEquals("package:${app.packageName}", ask.dataString)
        assertNull(shadowOf(app).peekNextStartedService())

        ShadowSettings.setCanDrawOverlays(true)
        main.restart().resume().pause().stop()
        val started = shadowOf(app).nextStartedService
        assertEquals(StatusHeadService::class.java.name, started.component?.className)
        assertNotNull(started.getBundleExtra("webView"))
        assertTrue(main.get().isFinishing)

        // Empties the stopped queue, so the assert below sees only the stop caused by the new
        // activity.
        while (shadowOf(app).nextStoppedService != null) Unit
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(StatusHeadService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Config(shadows = [FocusedLinkWebView::class])
    @Test
    fun statusHeadShowsEnabledTerminalsInTabsAndCloses() {
        // The stored position must become the overlay's x and y.
        prefs.apply { edit(); statusHeadX = 30; statusHeadY = 40; save() }
        // MainActivity hands over each page's state under its own key: here terminal 3's last page.
        val page3 = Bundle().also { WebView(app).apply { shadowOf(this).pushEntryToHistory("$base/t3/page") }.saveState(it) }
        val state = Bundle().apply { putBundle("webView3", page3) }
        val service = startHead(state)
        val root = head()
        val params = root.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertEquals(listOf(30, 40), listOf(params.x, params.y))
        // The service runs in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        val tabs = root.v<TabLayout>(R.id.tabs)
        // Only heads 1 and 3 are enabled, so only their labels get tabs.
        assertEquals(listOf("T1", "T3"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        val web = listOf(R.id.webView1, R.id.webView2, R.id.webView3).map { root.v<WebView>(it) }
        // Terminal 1 loads its URL, terminal 2 loads nothing, and terminal 3 restores its saved
        // page instead of terminalUrl3.
        assertEquals(listOf("$base/t1", null, "$base/t3/page"), web.map { shadowOf(it).lastLoadedUrl })
        // Visibility is read on each WebView's parent, which the tabs show and hide.
        val shown = { web.map { (it.parent as View).visibility == View.VISIBLE } }
        assertEquals(listOf(true, false, false), shown())
        // Tab index 1 is terminal 3 because terminal 2 has no tab.
        tabs.getTabAt(1)!!.select(); idle()
        assertEquals(listOf(false, false, true), shown())
        // A page opening a new window: from the service, its link opens outside in a new task.
        FocusedLinkWebView.focusedLink = "$base/t3/other"
        assertTrue(shadowOf(web[2]).webChromeClient.onCreateWindow(web[2], false, true, null))
        assertEquals("$base/t3/other", shadowOf(app).nextStartedActivity.dataString)
        FocusedLinkWebView.focusedLink = null
        assertFalse(shadowOf(web[2]).webChromeClient.onCreateWindow(web[2], false, false, null))
        assertNull(shadowOf(app).nextStartedActivity)
        // A geo link goes home, then to the navigation app: here not installed, so nothing opens.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "home"; name = "Home" } })
        assertTrue(shadowOf(web[2]).webViewClient.shouldOverrideUrlLoading(web[2], PageRequest("geo:1.5,2.5")))
        // Lets work posted with a delay of up to a second run: the home launch appears, and the
        // navigation launch finds no app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Intent.CATEGORY_HOME, shadowOf(app).nextStartedActivity.categories.single())
        assertNull(shadowOf(app).nextStartedActivity)

        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        // The close button makes the service stop itself; destroying it must remove every window
        // it added.
        root.v<View>(R.id.status_head_close_btn).performClick()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(views.isEmpty())
    }

    /**
     * Keeps the JsResult the dialog hands back when it confirms or cancels.
     */
    private class Answer : JsResult.ResultReceiver {
        var given: JsResult? = null
        override fun onJsResultComplete(result: JsResult) { given = result }
    }

    @Test
    fun pageDialogsShowOverOtherAppsAndAnswerThePage() {
        val chrome = ServiceCustomWebChromeClient(app)
        val prompt = Answer()
        assertTrue(chrome.onJsPrompt(null, null, "Vehicle?", "Truck", JsPromptResult(prompt)))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.window!!.attributes.type)
        val field = shadowOf(dialog).view as TextView
        assertTrue(field.onCheckIsTextEditor())
        assertEquals("Truck", field.text.toString())
        field.text = "Truck 9"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Truck 9", (prompt.given as JsPromptResult).stringResult)

        // Back or a touch outside cancels the dialog, and the page goes on.
        val alert = JsResult(Answer())
        assertTrue(chrome.onJsAlert(null, null, "Gate open", alert))
        ShadowAlertDialog.getLatestAlertDialog().cancel(); idle()
        assertTrue(shadowOf(alert).wasCancelled())
    }

    @Test
    fun statusHeadOpensMovesResizesAndEndsOnExitArea() {
        val service = startHead()
        val root = head()
        val params = root.layoutParams as WindowManager.LayoutParams
        val handle = root.v<View>(R.id.status_head_open_close_btn)
        val details = root.v<View>(R.id.status_head_details)
        assertEquals(View.GONE, details.visibility)
        // A tap opens the head at the kept size, a second one closes it again.
        touch(handle, MotionEvent.ACTION_DOWN, 5f, 5f); touch(handle, MotionEvent.ACTION_UP, 5f, 5f)
        assertEquals(View.VISIBLE, details.visibility)
        assertTrue(prefs.statusHeadOpened)
        assertEquals(listOf(500, 500), listOf(params.width, params.height))

        drag(root.v(R.id.status_head_resize_bottom_right_btn), 40f, -20f)
        // Bottom-right follows the finger: 500+40 wide and 500-20 high.
        assertEquals(listOf(540, 480), listOf(params.width, params.height))
        drag(root.v(R.id.status_head_resize_bottom_left_btn), 600f, 0f)
        // Bottom-left takes the x move from the width: 540-600 would be -60, so the width stops at
        // 200. x moves by the 340 lost, from 0 to 340, keeping the right edge fixed; the height
        // stays 480.
        assertEquals(listOf(200, 480, 340), listOf(params.width, params.height, params.x))
        assertEquals(listOf(200, 480), listOf(prefs.statusHeadWidth, prefs.statusHeadHeight))

        drag(handle, 50f, 80f)
        // The handle drag adds (50, 80): x 340+50 = 390 and y 0+80 = 80.
        assertEquals(listOf(390, 80), listOf(params.x, params.y))
        assertEquals(listOf(390, 80), listOf(prefs.statusHeadX, prefs.statusHeadY))
        // A drag neither closes the details nor ends the head.
        assertTrue(details.visibility == View.VISIBLE && !shadowOf(service.get()).isStoppedBySelf)

        // While dragged, the exit area shows; dropped on it, the head ends.
        val exit = views.single { it !== root }
        touch(handle, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(handle, MotionEvent.ACTION_MOVE, 200f, 200f)
        assertEquals(View.VISIBLE, exit.visibility)
        val area = exit.v<View>(R.id.status_head_exit_area)
        // A screen point inside the exit area, offset half its width from its top-left corner.
        val at = IntArray(2).also { area.getLocationOnScreen(it) }.map { it + area.width / 2f }
        touch(handle, MotionEvent.ACTION_UP, at[0], at[1])
        assertEquals(View.GONE, exit.visibility)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The drop that ends the head does not save its drop point as the new position.
        assertEquals(listOf(390, 80), listOf(prefs.statusHeadX, prefs.statusHeadY))

        // The head still reacts after being stopped: a tap closes the details and stores the
        // closed state.
        touch(handle, MotionEvent.ACTION_DOWN, 5f, 5f); touch(handle, MotionEvent.ACTION_UP, 5f, 5f)
        assertEquals(View.GONE, details.visibility)
        assertFalse(prefs.statusHeadOpened)
    }

    @Test
    fun bootStartsStatusHeadAndTracking() {
        BootCompleted().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(StatusHeadService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertNull(shadowOf(app).peekNextStartedService())

        prefs.apply { edit(); trackerSettings = ParcelableSettings(PreferenceSettings(app)); save() }
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, StatusHeadService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        BootCompleted().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(LocationFetcher::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertNull(shadowOf(app).peekNextStartedService())

        // Boot does not check the overlay permission: the head then ends without a window.
        ShadowSettings.setCanDrawOverlays(false)
        // The service stops itself at once and adds no window.
        assertTrue(shadowOf(startHead().get()).isStoppedBySelf && views.isEmpty())
    }
}
