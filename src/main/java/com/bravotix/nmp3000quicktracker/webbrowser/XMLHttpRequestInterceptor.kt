package com.bravotix.nmp3000quicktracker.webbrowser

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import com.bravotix.nmp3000quicktracker.general.QuickTracker
import java.net.HttpURLConnection
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Exposed to page JavaScript. url is the base that every path passed to post is resolved against.
 */
class XMLHttpRequestInterceptor(val context: Context, val url: String) {
    private var client: OkHttpClient =
        (context.applicationContext as QuickTracker).client

    val urlEncoded = "application/x-www-form-urlencoded".toMediaType()

    /**
     *   Posts form-encoded data to a path relative to the base url, sending the stored cookie,
     *   and stores any returned session cookie. Returns the response body, or null on failure.
     */
    @JavascriptInterface
    fun post(body: String?, url: String): String? {
        return try {
            // This is a JVM-wide static. It is set back to true only once a response arrives.
            HttpURLConnection.setFollowRedirects(false)

            // Get intercepted cookie and put into web view cookie manager
            val postUrl = Uri.parse(this.url).buildUpon().appendEncodedPath(url).build()
            // An empty Cookie header is sent when no cookie is stored.
            val clientRequest = Request.Builder()
                .url(postUrl.toString())
                .addHeader(
                    "Cookie",
                    SetGetCookie(context.applicationContext).get(postUrl.toString()) ?: ""
                )
                .method(
                    "POST",
                    body?.toRequestBody(urlEncoded)
                )
                .build()
            // execute() blocks. JavascriptInterface methods run on a WebView background thread,
            // not the UI thread.
            val response = client.newCall(clientRequest).execute().also {
                val headers = it.headers
                HttpURLConnection.setFollowRedirects(true)
                // OkHttp returns only the last Set-Cookie header, and only its part before the
                // first ';' is kept. For example, "ASP.NET_SessionId=abc; path=/" gives
                // "ASP.NET_SessionId=abc".
                headers["Set-Cookie"]?.let { cookie ->
                    val onlyCookie = cookie.split(";")[0]
                    SetGetCookie(context.applicationContext).let { setGetCookie ->
                        setGetCookie.set(
                            setGetCookie.formatUrl(this.url) ?: "__",
                            onlyCookie
                        )
                    }
                }
            }

            // Return content of response
            response.body?.string()
        } catch (e: Exception) {
            // Any failure, network errors included, reaches the script as null.
            null
        }
    }
}
