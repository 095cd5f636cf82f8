package com.bravotix.nmp3000quicktracker.webbrowser

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings

class SetGetCookie(private val context: Context) {

    companion object {
        /**
         * Reads the Chrome major version from the user agent. For example, "Chrome/72.0.3626"
         * gives 72, which means intercept. No match defaults to 80, which means no intercept.
         */
        fun needsToIntercept(view: WebView): Boolean {
            return try {
                //If the webview is using Chrome < 73 then intercept.
                val chromePattern = """Chrome/([0-9]+)""".toRegex()
                val chromeRawVersion = chromePattern.find(
                    view.settings.userAgentString
                )?.groups?.get(1)?.value
                val chromeVersion = chromeRawVersion?.toInt() ?: 80
                chromeVersion < 73
            } catch (e: Exception) {
                // If something went wrong with string parsing, do nothing
                false
            }
        }
    }

    // Preferences
    private val preferenceSettings = PreferenceSettings (context.applicationContext)

    /**
     * CookieManager is a process-wide singleton, so cookies set here are seen by every WebView in
     * the app.
     */
    private val cookieManager = CookieManager.getInstance()

    // Base url's for each terminal's web site in use
    private val url1 = formatUrl(preferenceSettings.terminalUrl1)
    private val url2 = formatUrl(preferenceSettings.terminalUrl2)
    private val url3 = formatUrl(preferenceSettings.terminalUrl3)

    init {
        // Every instance re-enables cookie acceptance, so constructing one is enough to turn
        // cookies on.
        cookieManager.setAcceptCookie(true)
    }

    fun formatUrl(terminalUrl: String?): String? {
        return if (terminalUrl?.endsWith("/") == false)
            "${terminalUrl}/"
        else
            terminalUrl
    }

    // Save all terminal app cookies that have been set across all web sites.
    fun save() {
        // Each terminal is written only when its base url is configured. edit() must come before
        // the write and save() after it.
        if (url1 != null) {
            // Save terminal app's session cookie
            preferenceSettings.edit()
            preferenceSettings.cookie1 = cookieManager.getCookie(url1)
            preferenceSettings.save()
        }
        if (url2 != null) {
            // Save terminal app's session cookie
            preferenceSettings.edit()
            preferenceSettings.cookie2 = cookieManager.getCookie(url2)
            preferenceSettings.save()
        }
        if (url3 != null) {
            // Save terminal app's session cookie
            preferenceSettings.edit()
            preferenceSettings.cookie3 = cookieManager.getCookie(url3)
            preferenceSettings.save()
        }
    }

    // Restore the saved terminal app cookies, or set an empty session cookie when none is saved,
    // for each terminal whose base url is configured.
    fun load() {
        if (url1 != null && preferenceSettings.cookie1 != null && preferenceSettings.cookie1 != "") {
            cookieManager.setCookie(
                url1,
                preferenceSettings.cookie1
            )
        }
        else if (url1 != null) {
            cookieManager.setCookie(
                url1,
                "ASP.NET_SessionId="
            )
        }
        if (url2 != null && preferenceSettings.cookie2 != null && preferenceSettings.cookie2 != "") {
            cookieManager.setCookie(
                url2,
                preferenceSettings.cookie2
            )
        }
        else if (url2 != null) {
            cookieManager.setCookie(
                url2,
                "ASP.NET_SessionId="
            )
        }
        if (url3 != null && preferenceSettings.cookie3 != null && preferenceSettings.cookie3 != "") {
            cookieManager.setCookie(
                url3,
                preferenceSettings.cookie3
            )
        }
        else if (url3 != null) {
            cookieManager.setCookie(
                url3,
                "ASP.NET_SessionId="
            )
        }
    }

    /**
     * The url is used as given here, without the base-url mapping that set applies.
     */
    fun get(url: String): String? {
        return cookieManager.getCookie(url)
    }

    fun set(url: String, value: String?) {
        // Cookies are stored against the matching base url, not the full path, so save() finds
        // them by that same base.
        val cookieUrl = getCookieUrl(url)
        cookieManager.setCookie(cookieUrl, value)
    }

    // Maps a url to the terminal base url it starts with, if any
    private fun getCookieUrl(url: String?): String? {
        // Bases are tried in order and the first prefix match wins. If one base is a prefix of
        // another, the earlier one is used. "__" stands in for an unset base.
        return if (url?.startsWith(url1 ?: "__", ignoreCase = true) == true)
            url1
        else if (url?.startsWith(url2 ?: "__", ignoreCase = true) == true)
            url2
        else if (url?.startsWith(url3 ?: "__", ignoreCase = true) == true)
            url3
        else
            null
    }

}
