/*
 * Application object that holds one shared view model and one OkHttp client for the whole process.
 */
package com.bravotix.nmp3000quicktracker.general

import android.app.Application
import okhttp3.OkHttpClient

class QuickTracker : Application() {

    val viewModel: QuickTrackerViewModel = QuickTrackerViewModel()
    var client: OkHttpClient = OkHttpClient()
}
