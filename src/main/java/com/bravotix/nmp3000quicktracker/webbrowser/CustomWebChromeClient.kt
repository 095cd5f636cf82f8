package com.bravotix.nmp3000quicktracker.webbrowser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Chrome client of the terminal web views: new windows open their link outside. In an activity the
 * page dialogs keep WebChromeClient's own handling; ServiceCustomWebChromeClient overrides them for
 * a service.
 */
open class CustomWebChromeClient(
    private val context: Context
) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        if (view === null) return false
        // requestFocusNodeHref fills the message's data bundle with the focused link's href.
        val href = view.handler.obtainMessage()
        view.requestFocusNodeHref(href)
        // A script's window with no link in focus gives no url, and the request is dropped.
        val url = href.data.getString("url") ?: return false
        // Get rid of the web browser dialog and open the link with an external activity. Outside
        // an activity (the status head) that activity needs a new task.
        view.stopLoading()
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is Activity) browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(browserIntent)
        // resultMsg is never sent, so no child WebView is attached.
        return true
    }
}
