package com.bravotix.nmp3000quicktracker.webbrowser

import android.content.Context
import android.webkit.WebChromeClient

/**
 * Chrome client of the terminal web views. In an activity the page dialogs and new windows keep
 * WebChromeClient's own handling; ServiceCustomWebChromeClient overrides them for a service.
 */
open class CustomWebChromeClient(
    private val context: Context
) : WebChromeClient()
