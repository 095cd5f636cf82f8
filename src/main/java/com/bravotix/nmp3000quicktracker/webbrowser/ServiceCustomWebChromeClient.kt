/*
 * Replaces the WebView's JavaScript alert, confirm and prompt boxes with native AlertDialogs built
 * on the given context. Each handler shows one dialog and returns at once. The page's script waits
 * until a button, back press or outside touch settles the JsResult. Every dialog window is set to
 * an overlay type, so it can be shown without an activity window.
 */
package com.bravotix.nmp3000quicktracker.webbrowser

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.view.WindowManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.EditText

open class ServiceCustomWebChromeClient (
    private val context: Context
) : CustomWebChromeClient(context) {
    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        AlertDialog.Builder(context).apply {
            setMessage(message)
            setPositiveButton(android.R.string.ok) { _, _ ->
                result?.confirm()
            }
            setOnCancelListener { result?.cancel() }
            create().apply {
                // TYPE_APPLICATION_OVERLAY exists only from API 26, where it replaces
                // TYPE_SYSTEM_ALERT. Both types need the draw-over-other-apps permission, or the
                // window manager rejects the dialog at show().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                } else {
                    window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                }
            }.show()
        }
        // Returning true tells WebView the dialog is handled here. The page's script stays blocked
        // until result is confirmed or cancelled, by a button or by back or a touch outside.
        return true
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        // The input box starts with the page's default text; a null default leaves it empty.
        val promptView = EditText(context)
        promptView.setText(defaultValue)

        AlertDialog.Builder(context).apply {
            setMessage(message)
            setView(promptView)
            // OK hands the field's current text back to the page as the value prompt() returns.
            setPositiveButton(android.R.string.ok) { _, _ ->
                result?.confirm(promptView.text?.toString())
            }
            // Cancelling makes prompt() return null to the page.
            setNegativeButton(android.R.string.cancel) { _, _ ->
                result?.cancel()
            }
            // Back or a touch outside also cancels, so the script never stays blocked.
            setOnCancelListener { result?.cancel() }
            create().apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                } else {
                    window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                }
            }.show()
        }
        return true
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        AlertDialog.Builder(context).apply {
            setMessage(message)
            // OK makes confirm() return true to the page, and both kinds of cancel make it return
            // false.
            setPositiveButton(android.R.string.ok) { _, _ ->
                result?.confirm()
            }
            setNegativeButton(android.R.string.cancel) { _, _ ->
                result?.cancel()
            }
            setOnCancelListener { result?.cancel() }
            create().apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                } else {
                    window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                }
            }.show()
        }
        return true
    }
}
