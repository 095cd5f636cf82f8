/*
 * Holds shared helpers for the web browser tests and a test of how MainActivity loads terminal
 * pages. PageRequest is a fixed main-frame GET. PageServer is a loopback HTTP server whose one
 * handler logs every request into seen and answers according to the path. FocusedLinkWebView
 * supplies a handler and a focused link that the chrome client reads. The test stores terminal
 * URLs, labels and cookies, then follows them into tabs, the cookie manager, an intercepted fetch
 * and the script run after load. It then checks that cookies are saved back, and the status head
 * started, when the activity stops.
 */
package com.bravotix.nmp3000quicktracker.webbrowser

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.databinding.DataBindingUtil
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.databinding.ActivityMainBinding
import com.bravotix.nmp3000quicktracker.general.MainActivity
import com.bravotix.nmp3000quicktracker.general.QuickTracker
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWebView
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A getter, so each read returns the current test's application rather than one captured earlier.
 */
val pageApp: QuickTracker get() = RuntimeEnvironment.getApplication() as QuickTracker

/**
 * No headers and no redirect flag, so only the URL tells requests apart.
 */
class PageRequest(private val u: String) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(u)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}

/** Terminal stand-in: records "uri|cookie|body"; r.aspx redirects, "missing" is not found, post answers with a session cookie. */
class PageServer {
    val seen = mutableListOf<String>()
    /**
     * Port 0 picks a free port, and a backlog of 0 takes the system default.
     */
    val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val uri = ex.requestURI.toString()
            val body = ex.requestBody.readBytes().decodeToString()
            // The handler runs on a server thread, so additions to seen are synchronized.
            synchronized(seen) { seen += "$uri|${ex.requestHeaders.getFirst("Cookie")}|$body" }
            // An empty body gets "page <uri>"; a posted body is echoed as "ok <body>".
            val answer = (if (body.isEmpty()) "page $uri" else "ok $body").toByteArray()
            if (uri.endsWith("r.aspx")) ex.responseHeaders.add("Location", "/t/b.aspx")
            if (body.isNotEmpty()) ex.responseHeaders.add("Set-Cookie", "ASP.NET_SessionId=new; path=/")
            // The status is 302 for r.aspx, 404 when the URI contains "missing", and 200
            // otherwise. The length given is the exact body size.
            ex.sendResponseHeaders(if (uri.endsWith("r.aspx")) 302 else if ("missing" in uri) 404 else 200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        // No executor is set, so exchanges run on the server's default thread.
        start()
    }
    val base = "http://127.0.0.1:${http.address.port}"
}

/**
 * The page engine's part that Robolectric's WebView lacks: its UI thread handler, and the href of
 * the link a page opens a new window for.
 */
@Implements(WebView::class)
class FocusedLinkWebView : ShadowWebView() {
    /**
     * Messages the code posts through this handler run when the test idles the main looper.
     */
    @Implementation
    fun getHandler() = Handler(Looper.getMainLooper())

    /**
     * Fills the message's data under "url" without sending it; a null focusedLink puts a null
     * string there.
     */
    @Implementation
    fun requestFocusNodeHref(hrefMsg: Message) = hrefMsg.data.putString("url", focusedLink)

    /**
     * Shared by every WebView and test, so tests set it before each new-window call and reset it
     * to null.
     */
    companion object { var focusedLink: String? = null }
}

/**
 * Each call opens an edit, applies change and saves, so later readers see the values.
 */
fun savePageSettings(change: PreferenceSettings.() -> Unit) = PreferenceSettings(pageApp).run { edit(); change(); save() }

/**
 * The binding is looked up from the tabs view; !! fails if the activity has no such binding.
 */
fun mainViews(a: MainActivity) = DataBindingUtil.findBinding<ActivityMainBinding>(a.findViewById<View>(R.id.tabs)!!)!!

@RunWith(RobolectricTestRunner::class)
class TerminalPagesTest {
    private val server = PageServer()

    @After fun close() = server.http.stop(0)

    @Test fun mainScreenLoadsTerminalsWithStoredCookiesAndSavesThemInBackground() {
        val b = server.base
        savePageSettings {
            terminalUrl1 = "$b/t1"; terminalUrl2 = "$b/t2"; terminalUrl3 = "$b/t3"
            // Terminal 3's browser is off, head 1 is on, and notifications are off, which drives
            // the tabs, the loads and the script below.
            terminalLabel2 = "Two"; terminalLabel3 = "Three"; isTerminalBrowser3Enabled = false
            cookie1 = "A=1"; cookie2 = "B=2"; cookie3 = "C=3"; isStatusHead1Enabled = true; isNotificationEnabled = false
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val main = mainViews(activity)
        assertEquals("$b/t1", shadowOf(main.webView1).lastLoadedUrl)
        assertEquals("$b/t2", shadowOf(main.webView2).lastLoadedUrl)
        // A disabled terminal browser loads nothing.
        assertNull(shadowOf(main.webView3).lastLoadedUrl)
        val tabs = main.tabs
        // Terminal 3 has no tab; the stored label names terminal 2's tab, and the first two labels
        // are the app's own.
        assertEquals(listOf("Tracking", "DCL", "Two"), (0 until tabs.tabCount).map { "${tabs.getTabAt(it)!!.text}" })

        val cookies = CookieManager.getInstance()
        // Each stored cookie is set in the cookie manager for its terminal's URL.
        assertTrue(cookies.getCookie("$b/t1/")!!.contains("A=1"))
        assertTrue(cookies.getCookie("$b/t2/")!!.contains("B=2"))
        // the page the tab loads is fetched with its stored cookie
        val client = shadowOf(main.webView1).webViewClient
        // The intercepted fetch goes out with terminal 1's cookie, which seen[0] records.
        assertEquals("page /t1", client.shouldInterceptRequest(main.webView1, PageRequest("$b/t1"))!!.data.reader().readText())
        assertTrue(server.seen[0].contains("A=1"))
        client.onPageFinished(main.webView1, "$b/t1")
        // After load, the page is told the notification setting through a script.
        assertEquals("window.isNotificationEnabled=false;", shadowOf(main.webView1).lastEvaluatedJavascript)

        // A cookie changed in the cookie manager is saved back into cookie1 when the activity
        // stops. With the overlay permission and head 1 enabled, stopping also starts
        // StatusHeadService.
        cookies.setCookie("$b/t1/", "A=9")
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().stop()
        assertTrue(PreferenceSettings(pageApp).cookie1!!.contains("A=9"))
        assertEquals(StatusHeadService::class.java.name, shadowOf(pageApp).nextStartedService.component!!.className)
    }
}
