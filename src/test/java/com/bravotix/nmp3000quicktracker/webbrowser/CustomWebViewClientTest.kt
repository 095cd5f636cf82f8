/*
 * Tests CustomWebViewClient against a local PageServer. In the first test, shouldInterceptRequest
 * fetches pages itself, stores them under filesDir/browsercache and serves them from there after
 * the server stops. The server's seen log ("uri|cookie|body" per request) shows which requests
 * reached the network, and the file kept shows how a URL maps to a cache path. The second test
 * drives a real MainActivity, whose client and chrome client send links to other apps, new windows
 * outside and .apk links to DownloadManager. FocusedLinkWebView supplies the link a page opens a
 * window for.
 */
package com.bravotix.nmp3000quicktracker.webbrowser

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.bravotix.nmp3000quicktracker.general.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CustomWebViewClientTest {
    /**
     * Each test instance gets its own server on a free loopback port; close() stops it with no
     * delay after every test.
     */
    private val server = PageServer()

    @After fun close() = server.http.stop(0)

    @Test fun pagesAreCachedServedOfflineRedirectedAndCleared() {
        val b = server.base
        val client = CustomWebViewClient(pageApp)
        val view = WebView(pageApp)
        // Returns the intercepted body as text, or null when the client returns no response and
        // leaves the request to the WebView.
        fun get(path: String) = client.shouldInterceptRequest(view, PageRequest(b + path))?.data?.reader()?.readText()
        // A cookie set for the site root must reach the server: seen[0] shows it as "S=1" in the
        // Cookie field.
        CookieManager.getInstance().setCookie("$b/", "S=1")
        // Cache layout as the test expects it: a site folder named host, two underscores and port,
        // then the path segments, then the query as the file name, e.g. /t/a.aspx?x=1 becomes
        // t/a.aspx/x=1.
        val kept = File(pageApp.filesDir, "browsercache/127.0.0.1__${server.http.address.port}/t/a.aspx/x=1")

        assertEquals("page /t/a.aspx?x=1", get("/t/a.aspx?x=1"))
        assertEquals("/t/a.aspx?x=1|S=1|", server.seen[0])
        assertEquals("page /t/a.aspx?x=1", kept.readText())
        // r.aspx answers 302; the client returns a page that refreshes to the absolute target
        // rather than the redirect itself.
        assertTrue(get("/t/r.aspx")!!.contains("content=\"0; URL=$b/t/b.aspx\""))
        // A plain ajaxList.aspx is not intercepted, while one with cache=1 is fetched. The count
        // of 3 covers a.aspx, r.aspx and ajaxList.aspx?cache=1.
        assertNull(get("/t/ajaxList.aspx"))
        assertEquals("page /t/ajaxList.aspx?cache=1", get("/t/ajaxList.aspx?cache=1"))
        assertEquals(3, server.seen.size)
        // An error page is neither served as the page nor cached.
        assertNull(get("/t/missing.css"))
        assertFalse(File(kept.parentFile!!.parentFile, "missing.css/_").exists())
        // A query holding a relative path is cached inside the site's folder.
        assertEquals("page /t/img.aspx?../../../t2.css", get("/t/img.aspx?../../../t2.css"))
        // Without that rule the file would land at browsercache/t2.css: starting from
        // .../t/img.aspx, the three ".." steps climb to t, then the site folder, then
        // browsercache.
        assertFalse(File(pageApp.filesDir, "browsercache/t2.css").exists())

        // From here the server is down, so every answer must come from the cache.
        server.http.stop(0)
        assertEquals("page /t/a.aspx?x=1", get("/t/a.aspx?x=1"))
        // x=2 was never fetched, yet it gets the x=1 page: offline, a stored page for the same
        // path is served whatever the query.
        assertEquals("page /t/a.aspx?x=1", get("/t/a.aspx?x=2"))
        // deletecache=1 is not served and removes the cached file.
        assertNull(get("/t/a.aspx?deletecache=1"))
        assertFalse(kept.exists())
    }

    /**
     * The shadow gives the chrome client a handler and a focused link to read in onCreateWindow.
     */
    @Config(shadows = [FocusedLinkWebView::class])
    @Test fun linksStayInThePageOrGoToTheirApps() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val main = mainViews(activity)
        val client = shadowOf(main.webView1).webViewClient
        val shadowApp = shadowOf(pageApp)
        // Clears activities queued during setup, so each open() sees only its own launch.
        shadowApp.clearNextStartedActivities()
        // Asserts that the client takes the URL over, then returns the activity it started, or
        // null.
        fun open(url: String): Intent? {
            assertTrue(url, client.shouldOverrideUrlLoading(main.webView1, PageRequest(url)))
            return shadowApp.nextStartedActivity
        }
        // An ordinary https page stays in the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(main.webView1, PageRequest("https://127.0.0.1/page.aspx")))
        assertNull(shadowApp.nextStartedActivity)
        val link = "quicktracker://app?action=start&trackerId=7"
        open(link)!!.run { assertEquals(Intent.ACTION_VIEW, action); assertEquals(Uri.parse(link), data) }
        // A geo link ending in ",garmin" and a google.navigation link are each sent to the package
        // asserted here.
        open("geo:1.5,2.5?q=1.5,2.5,garmin")!!.run { assertEquals("com.garmin.pnd.hydra", `package`) }
        open("google.navigation:q=1.5,2.5")!!.run { assertEquals("com.google.android.apps.maps", `package`) }
        // A page opening a new window: its link opens outside.
        FocusedLinkWebView.focusedLink = "${server.base}/other.html"
        assertTrue(shadowOf(main.webView1).webChromeClient.onCreateWindow(main.webView1, false, true, null))
        shadowApp.nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW, action); assertEquals("${server.base}/other.html", dataString)
            // The flag is absent because the launch comes from the activity; the service test
            // expects a new task instead.
            assertEquals(0, flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A script's window with no link in focus opens nothing.
        FocusedLinkWebView.focusedLink = null
        assertFalse(shadowOf(main.webView1).webChromeClient.onCreateWindow(main.webView1, false, false, null))
        assertNull(shadowApp.nextStartedActivity)

        // Storage permissions are granted so the .apk link is handed to DownloadManager.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(downloadDir.parentFile!!.toPath()) // as on a device
        // The .apk link becomes DownloadManager request 0.
        open("http://127.0.0.1/files/update.apk")
        val downloads = shadowOf(pageApp.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(Uri.parse("http://127.0.0.1/files/update.apk"), shadowOf(downloads.getRequest(0)).uri)
        // The completion broadcast for id 0 makes the app open the file through its content
        // provider URI, once the main looper runs it.
        pageApp.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("content://com.bravotix.nmp3000quicktracker.provider/download/update.apk", "${shadowApp.nextStartedActivity.data}")
    }
}
