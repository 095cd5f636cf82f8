/*
 * Checks under Robolectric that XMLHttpRequestInterceptor.post sends a form to a local PageServer
 * with the saved session cookie, and keeps the session cookie that the answer sets.
 */
package com.bravotix.nmp3000quicktracker.webbrowser

import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XMLHttpRequestInterceptorTest {
    private val server = PageServer()

    @After fun close() = server.http.stop(0)

    @Test fun postSendsTheFormWithTheStoredCookieAndKeepsTheNewSession() {
        val b = server.base
        savePageSettings { terminalUrl1 = "$b/t1"; cookie1 = "ASP.NET_SessionId=old" }
        SetGetCookie(pageApp).load()
        val answer = XMLHttpRequestInterceptor(pageApp, "$b/t1").post("a=1&b=2", "Form.aspx")
        assertEquals("ok a=1&b=2", answer)
        // The one recorded request, logged as path|cookie|body, shows Form.aspx resolved under
        // $b/t1 and the cookie saved as cookie1 sent unchanged.
        assertEquals("/t1/Form.aspx|ASP.NET_SessionId=old|a=1&b=2", server.seen.single())
        assertEquals("ASP.NET_SessionId=new", CookieManager.getInstance().getCookie("$b/t1/"))
    }
}
