package com.bravotix.nmp3000quicktracker

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bravotix.nmp3000quicktracker.general.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The host's part of README's start command: Robolectric plays Android for the app. It grants the
 * permissions a user would, launches MainActivity, delivers each quicktracker: link as a VIEW
 * intent, starts and stops the services the app asks for (listing the running ones in
 * ActivityManager), plays the GPS with the fixes given (one every 10 s), runs the main looper for
 * the seconds given, then prints what the screen shows and the app's notifications and saves a PNG
 * of the screen.
 *
 * Arguments: [seconds=N] [png=FILE] [tab=N] [fix=LAT,LON[,SPEED_M_S]]... [quicktracker:LINK]...
 * (tab=N taps the N-th tab, as a user would, before the run.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartLauncher {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<MainActivity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun run() {
        val args = ARGS.associate { it.substringBefore('=') to it.substringAfter('=') }
        val fixes = ARGS.filter { it.startsWith("fix=") }.map { a -> a.removePrefix("fix=").split(",").map { it.toDouble() } }
        shadowOf(app as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        ShadowSettings.setCanDrawOverlays(true)

        activities.add(Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup())
        runFor(1000)
        // Each link is opened from a browser, in front of the app. As on a device, a link that
        // finishes in onCreate is never started or shown, and the browser stays in front.
        var shown = true
        for (link in ARGS.filter { it.startsWith("quicktracker:") }) {
            if (shown) activities.last().pause().stop()
            val top = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create()
            shown = !top.get().isFinishing
            if (shown) activities.add(top.start().postCreate(null).resume().visible()) else top.destroy()
            runFor(1000)
        }
        // Then the user returns to the app.
        if (!shown) activities.last().restart().resume()

        args["tab"]?.let { n ->
            val tabs = activities.last().get().findViewById<TabLayout>(R.id.tabs)!!
            tabs.getTabAt(n.toInt())?.select()
        }
        val seconds = (args["seconds"] ?: "15").toLong()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (second in 1..seconds) {
            runFor(1000)
            val fix = fixes.getOrNull((second / 10 - 1).toInt())
            if (second % 10 == 0L && fix != null) {
                shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = fix[0]
                    longitude = fix[1]
                    speed = fix.getOrElse(2) { 0.0 }.toFloat()
                    accuracy = 5f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                println("gps: fix $fix delivered")
            }
        }
        report(args["png"] ?: "target/screen.png")
    }

    /** Runs the main looper in step with the clock, and the services the app started or stopped. */
    private fun runFor(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            syncServices()
            // An activity that finished itself leaves the one below it on screen, as on a device.
            while (activities.size > 1 && activities.last().get().isFinishing) {
                activities.removeAt(activities.size - 1).pause().stop().destroy()
                activities.last().restart().resume()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun syncServices() {
        val shadowApp = shadowOf(app as android.app.Application)
        // Stops first: a stop and a new start in one step (a restart) gives a new instance.
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setServices(services.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, name) }
        })
    }

    private fun report(png: String) {
        val root = activities.last().get().window.decorView
        println("== screen ==")
        printTexts(root)
        println("== notifications ==")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (n in shadowOf(manager).allNotifications) {
            println("${n.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        println("== running services ==")
        services.keys.forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(png).absoluteFile.parentFile.mkdirs()
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is TabLayout) {
            for (i in 0 until view.tabCount) {
                val tab = view.getTabAt(i)!!
                println("[tab] ${tab.text}${if (i == view.selectedTabPosition) " (selected)" else ""}")
            }
            return
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        // The test runs in Robolectric's own class loader: the arguments reach it as a property.
        private val ARGS: List<String>
            get() = System.getProperty("start.args", "").split("\n").filter { it.isNotEmpty() }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.args", args.joinToString("\n"))
            val result = JUnitCore.runClasses(StartLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // Robolectric's threads keep the JVM alive otherwise.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
