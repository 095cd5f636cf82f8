package com.bravotix.nmp3000quicktracker.webbrowser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler

class ServiceCustomWebViewClient (
    private val context: Context
) : CustomWebViewClient (context) {

    /**
     * Only geo: links are handled here. Every other scheme falls through to the base client.
     */
    override fun handleUri(uri: Uri): Boolean {
        // If the user clicks on a geo: link, go to the home screen and launch the Garmin navigation app
        if (uri.scheme.equals("geo", ignoreCase = true)) {

            // Go to the home screen
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            // NEW_TASK is needed because context may not be an activity.
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(startMain)

            // Delay before launching the navigation app
            Handler().postDelayed({
                // Launch Garmin app for navigation
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // With the package set, only that app can receive the intent. If it is absent,
                // startActivity throws ActivityNotFoundException, and the link does nothing.
                intent.setPackage("com.garmin.pnd.hydra")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(intent)
                } catch (ignore: java.lang.Exception) {
                }
            }, 1000)
            return true
        }
        return super.handleUri(uri)
    }
}
