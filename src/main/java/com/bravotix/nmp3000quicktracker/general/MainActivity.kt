/*
 * Runs the app's main screen: a tab bar that switches between a tracking panel and up to three
 * terminal web browsers, a start/stop control for the LocationFetcher service, and a way into
 * settings. The selected tab is synced both ways with a view model held by the application object,
 * so the choice outlives a recreated activity. ACTION_VIEW intents are parsed in handleIntent to
 * store tracker settings, start or stop tracking, or subscribe to push notifications over HTTP
 * with the Firebase token. A one-second timer refreshes the running/stopped indicator. When the
 * app goes to the background with a status head enabled, the browsers' saved state is handed to
 * StatusHeadService and the activity finishes.
 */
package com.bravotix.nmp3000quicktracker.general

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.databinding.Observable
import androidx.databinding.ObservableField

import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.databinding.ActivityMainBinding
import com.bravotix.nmp3000quicktracker.notification.NotificationRequest
import com.bravotix.nmp3000quicktracker.notification.NotificationSubscription
import com.bravotix.nmp3000quicktracker.notification.NotificationSubscriptionList
import com.bravotix.nmp3000quicktracker.notification.RemoteFirebaseMessagingService
import com.bravotix.nmp3000quicktracker.settings.ParcelableSettings
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.settings.Settings
import com.bravotix.nmp3000quicktracker.settings.SettingsActivity
import com.bravotix.nmp3000quicktracker.tracking.LocationFetcher
import com.bravotix.nmp3000quicktracker.webbrowser.CustomWebChromeClient
import com.bravotix.nmp3000quicktracker.webbrowser.CustomWebViewClient
import com.bravotix.nmp3000quicktracker.webbrowser.SetGetCookie
import com.bravotix.nmp3000quicktracker.webbrowser.StatusHeadService
import com.bravotix.nmp3000quicktracker.webbrowser.XMLHttpRequestInterceptor
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate and reached through safe calls everywhere else; a few spots use !! and so
     * need onCreate to have run first.
     */
    private var binding: ActivityMainBinding? = null

    /**
     * Set in onPause and cleared in onResume; onStop reads it to decide whether to hand the
     * browsers off to StatusHeadService. Configuration changes such as rotation leave it false, so
     * a rotation never triggers the hand-off.
     */
    private var isInBackground: Boolean = false

    /**
     * Stays null until onStop has started StatusHeadService; once set, a later onStop skips the
     * hand-off, so the service is started only once per activity instance.
     */
    private var terminalIntent: Intent? = null
    /**
     * Cancelled and purged in onDestroy, so the per-second task scheduled in onCreate stops with
     * the activity.
     */
    private var timer: Timer= Timer() //at this line timer is initialized

    /**
     * Carries view-model-to-UI sync: when the view model's selectedTab changes, it finds the tab
     * whose tag equals the new value and selects it. Tags are the fixed ids 0 to 3 given in
     * onCreate, not tab positions, so the match still works when some tabs are disabled and
     * positions shift. A null value is treated as tag 0.
     */
    private val tabOnPropertyChangedCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            val selectedTab = sender as ObservableField<Int>
            val tag = selectedTab.get() ?: 0
            var tabToSet: TabLayout.Tab? = null
            for(index in 0..binding!!.tabs.tabCount) {
                tabToSet = binding?.tabs?.getTabAt(index)
                if(tabToSet?.tag == tag) {
                    break
                }
            }
            // Selecting a tab calls tabSelectedListenner, which writes back to the view model only
            // when the tag differs, so this round trip does not loop.
            binding?.tabs?.selectTab(tabToSet)
        }
    }

    /**
     * Carries UI-to-view-model sync: a tapped or re-tapped tab is turned from its position into
     * its tag and stored in the view model, and the tracking indicator and subscription status are
     * then refreshed.
     */
    private val tabSelectedListenner = object: TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            setSelectedTab(tab?.position)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            setSelectedTab(tab?.position)
        }

        // Returns through the tag, not the index: with only the tracking tab and browser 3
        // enabled, position 1 holds tag 3, so 3 is stored. An out-of-range or null position yields
        // tag 0.
        fun setSelectedTab(index: Int?) {
            val tag =
                if(index != null && index >= 0 && index < binding!!.tabs.tabCount) binding?.tabs?.getTabAt(index)?.tag as Int?
                else null

            // Writing only on a change stops the view model's callback from re-selecting the same
            // tab and calling back in here.
            if(tag == null || tag != binding?.quickTrackerViewModel?.selectedTab?.get()) binding?.quickTrackerViewModel?.setSelectedTab(tag ?: 0)

            updateState()
            // This fires a fresh token fetch and a status check for every stored subscription each
            // time a tab is selected.
            updateSubscriptionStatus()
        }
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }


    /**
     * The view model lives on the application object and outlives this activity, so both listeners
     * are removed here; otherwise it would keep calling into a destroyed activity. The WebViews
     * are destroyed to free their resources.
     */
    override fun onDestroy() {
        binding?.quickTrackerViewModel?.selectedTab?.removeOnPropertyChangedCallback(tabOnPropertyChangedCallback)
        binding?.tabs?.removeOnTabSelectedListener(tabSelectedListenner)
        binding?.webView1?.destroy()
        binding?.webView2?.destroy()
        binding?.webView3?.destroy()
        super.onDestroy()
        timer.cancel()
        timer.purge()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        binding = DataBindingUtil.setContentView<ActivityMainBinding>(this, R.layout.activity_main)

        // The view model comes from the application, so its values, such as the selected tab and
        // last send time, carry over from earlier instances of this activity.
        binding?.quickTrackerViewModel = (applicationContext as QuickTracker).viewModel

        // selectedTab records whether the tab chosen before recreation is among the tabs added
        // below; tabToSet ends up as the tag of the last tab added.
        var selectedTab = false
        val selectedTabId = binding?.quickTrackerViewModel?.selectedTab?.get()

        var tabToSet: Int = 0
        // Each enabled tab gets a fixed tag: 0 for tracking and 1 to 3 for the three browsers.
        // Later code matches on these tags.
        if (PreferenceSettings(this).isTrackingTabEnabled) {
            val tab = binding?.tabs!!.newTab()
            tab.setText(R.string.tracking_tab)
            tabToSet = 0
            tab.tag = tabToSet
            binding?.tabs?.addTab(tab)
            binding?.tabs?.selectTab(tab)
            selectedTab = selectedTab || selectedTabId == tabToSet
        }

        if (PreferenceSettings(this).isTerminalBrowser1Enabled) {
            val tab = binding?.tabs!!.newTab()
            tab.setText(PreferenceSettings(this).terminalLabel1)
            tabToSet = 1
            tab.tag = tabToSet
            binding?.tabs?.addTab(tab)
            binding?.tabs?.selectTab(tab)
            selectedTab = selectedTab || selectedTabId == tabToSet
        }
        if (PreferenceSettings(this).isTerminalBrowser2Enabled) {
            val tab = binding?.tabs!!.newTab()
            tab.setText(PreferenceSettings(this).terminalLabel2)
            tabToSet = 2
            tab.tag = tabToSet
            binding?.tabs?.addTab(tab)
            binding?.tabs?.selectTab(tab)
            selectedTab = selectedTab || selectedTabId == tabToSet
        }
        if (PreferenceSettings(this).isTerminalBrowser3Enabled) {
            val tab = binding?.tabs!!.newTab()
            tabToSet = 3
            tab.tag = tabToSet
            tab.setText(PreferenceSettings(this).terminalLabel3)
            binding?.tabs?.addTab(tab)
            binding?.tabs?.selectTab(tab)
            selectedTab = selectedTab || selectedTabId == tabToSet
        }
        binding?.tabs?.addOnTabSelectedListener(tabSelectedListenner)
        binding?.quickTrackerViewModel?.selectedTab?.addOnPropertyChangedCallback(tabOnPropertyChangedCallback)
        // Restores the earlier tab if it still exists, or else falls back to the last tab added.
        // Example: tracking and browser 2 are enabled and the stored tab is 1; 1 was not added, so
        // selectedTab stays false and tag 2 is stored. With no tabs enabled, tag 0 is stored.
        binding?.quickTrackerViewModel?.setSelectedTab(if(selectedTab && selectedTabId != null) selectedTabId else tabToSet)

        //Select the tab whose tag matches the previously selected one
        var tabToSelect: TabLayout.Tab? = null
        // Stops at the first tag equal to the stored id. If none matches, the loop ends on the
        // last tab, which agrees with the fallback above. With no tabs, null is selected.
        for(index in 0 until binding!!.tabs.tabCount) {
            tabToSelect = binding?.tabs?.getTabAt(index)
            if(tabToSelect?.tag == selectedTabId) {
                break
            }
        }
        binding?.tabs?.selectTab(tabToSelect)

        // Pull-to-refresh reloads the page and clears the spinner at once, without waiting for the
        // load to finish.
        binding?.refreshWebView1?.setOnRefreshListener {
            binding?.webView1?.reload()
            binding?.refreshWebView1?.setRefreshing(false);
        }
        binding?.refreshWebView2?.setOnRefreshListener {
            binding?.webView2?.reload()
            binding?.refreshWebView2?.setRefreshing(false);
        }
        binding?.refreshWebView3?.setOnRefreshListener {
            binding?.webView3?.reload()
            binding?.refreshWebView3?.setRefreshing(false);
        }

        //In the onCreate() method, it will create a timer that calls the updateState() method every second.
        //It do this by creating a new Handler object that is associated with the main Looper.
        //Then it use the scheduleAtFixedRate() method of the Timer class to schedule a new TimerTask to run at a fixed rate of 1 second.
        //The run() method of the TimerTask is overridden to call the updateState() method from the main thread
        // using the post() method of the Handler. This is necessary because UI updates can only be performed from the main thread.
        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)
        val delay = 1000
        val period = 1000

        // The first tick comes one second after onCreate and then every second. The TimerTask runs
        // on the Timer's own thread, and the view changes happen in the posted block on the main
        // thread.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    handler.post {
                        updateState()
                    }
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, e.toString(), Toast.LENGTH_LONG)
                }
            }
        }, delay.toLong(), period.toLong())

        // An empty value means nothing has been sent since the view model was created or since the
        // service was last stopped, so a placeholder message is shown.
        if (binding?.quickTrackerViewModel?.lastLocationSent?.get() == "") binding?.quickTrackerViewModel?.setLastLocationSent(getString(R.string.sending_not_sent_yet))

        //Hide action bar
        val actionBar: ActionBar? = supportActionBar
        actionBar?.hide()

        // When settings are locked, a numeric password dialog sits in front of openSettings;
        // otherwise settings open at once.
        binding?.settingsButton?.setOnClickListener(View.OnClickListener {
            if (PreferenceSettings(applicationContext).areSettingsLocked) {
                val input = EditText(this)
                input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                val builder =  AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name) + " ver:1.72")
                        .setMessage(R.string.password_input)
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, whichButton ->
                            val enteredPassword = input.text.toString()
                            dialog.dismiss()
                            if ("114145" == enteredPassword) {
                                openSettings()
                            }
                        })
                        .setNegativeButton(android.R.string.cancel,
                                DialogInterface.OnClickListener { dialog, whichButton ->
                                    dialog.dismiss()
                                })
                        .show()

            } else
                openSettings()
        })

        // Handle the action and data (if any) of the intent that started this activity
        handleIntent(intent, false)
        // Stored tracker settings mean tracking should be running, so the service is restarted
        // here if it is not. From Android O on it must start as a foreground service.
        if (PreferenceSettings(applicationContext).trackerSettings != null && !isMyServiceRunning(LocationFetcher::class.java)) {
            val s = PreferenceSettings(applicationContext).trackerSettings
            val startSvc = LocationFetcher.getStartIntent(applicationContext, s!!)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startSvc)
            } else {
                startService(startSvc)
            }
        }

        //if the tracker is not running, sets vehicle name and tracker ID for display on UI
        if (!isMyServiceRunning(LocationFetcher::class.java)) {
            (applicationContext as QuickTracker).viewModel.setVehicleName(PreferenceSettings(this).vehicleName ?: "")
            (applicationContext as QuickTracker).viewModel.setTrackerId(PreferenceSettings(this).getActualTrackerId(baseContext) ?: "")
        }

        // One client pair is shared by all three browsers.
        val customWebViewClient: CustomWebViewClient = CustomWebViewClient(this)
        val customWebChromeClient: CustomWebChromeClient = CustomWebChromeClient(this)

        if (PreferenceSettings(this).isTerminalBrowser1Enabled) {
            binding?.webView1?.setWebViewClient(customWebViewClient);

            binding?.webView1?.setWebChromeClient(customWebChromeClient);
            // A new SetGetCookie is created and loaded for each enabled browser before its page
            // loads; onStop saves it again before the browsers are destroyed.
            val setGetCookie = SetGetCookie(this)
            setGetCookie.load()

            binding?.webView1?.let { applyWebViewSettings(it) }
            // The bridge object is added before loadUrl because WebView exposes injected objects
            // to pages loaded after the call. It is given the terminal's URL, or an empty string
            // if none is set.
            if (SetGetCookie.needsToIntercept(binding!!.webView1))
                binding?.webView1?.addJavascriptInterface(
                    XMLHttpRequestInterceptor(
                        this,
                        PreferenceSettings(this).terminalUrl1 ?: ""
                    ), "XMLHttpRequestInterceptor"
                )
            // An enabled browser must have its URL stored, since the !! throws on null.
            binding?.webView1?.loadUrl(PreferenceSettings(this).terminalUrl1!!)
        }

        if (PreferenceSettings(this).isTerminalBrowser2Enabled) {
            binding?.webView2?.setWebViewClient(customWebViewClient);
            binding?.webView2?.setWebChromeClient(customWebChromeClient);
            val setGetCookie = SetGetCookie(this)
            setGetCookie.load()
            binding?.webView2?.let { applyWebViewSettings(it) }
            if (SetGetCookie.needsToIntercept(binding!!.webView2))
                binding?.webView2?.addJavascriptInterface(
                    XMLHttpRequestInterceptor(
                        this,
                        PreferenceSettings(this).terminalUrl2 ?: ""
                    ), "XMLHttpRequestInterceptor"
                )
            binding?.webView2?.loadUrl(PreferenceSettings(this).terminalUrl2!!)
        }

        if (PreferenceSettings(this).isTerminalBrowser3Enabled) {
            binding?.webView3?.setWebViewClient(customWebViewClient);
            binding?.webView3?.setWebChromeClient(customWebChromeClient);
            val setGetCookie = SetGetCookie(this)
            setGetCookie.load()
            binding?.webView3?.let { applyWebViewSettings(it) }
            if (SetGetCookie.needsToIntercept(binding!!.webView3))
                binding?.webView3?.addJavascriptInterface(
                    XMLHttpRequestInterceptor(
                        this,
                        PreferenceSettings(this).terminalUrl3 ?: ""
                    ), "XMLHttpRequestInterceptor"
                )
            binding?.webView3?.loadUrl(PreferenceSettings(this).terminalUrl3!!)
        }

    }

    /**
     * The settings intent replaces this activity's own intent, so getIntent() afterwards returns
     * it instead of the launching intent. updateState runs first so the indicator is current.
     */
    private fun openSettings() {
        updateState()
        setIntent(Intent(this, SettingsActivity::class.java))
        startActivity(getIntent())
    }

    /**
     * JavaScript, DOM storage, multiple windows and media autoplay are turned on for the terminal
     * pages. Pinch zoom works while the on-screen zoom buttons stay hidden. Wide viewport with
     * overview mode fits wide pages to the screen.
     */
    private fun applyWebViewSettings(webView: WebView) {
        val settings = webView.settings
        if (settings != null) {
            settings.javaScriptEnabled = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            webView.setSoundEffectsEnabled(true)
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(true)
            settings.mediaPlaybackRequiresUserGesture = false

        }
    }

    /**
     * Only ACTION_VIEW intents are acted on, and every value comes from the data URI's query
     * string. ignoreClose is false when called from onCreate: the notification, disabled-tracking
     * and close=1 paths then finish the activity instead of refreshing the subscription status.
     */
    fun handleIntent(intent: Intent, ignoreClose: Boolean) {
        var appLinkAction: String?
        var appLinkData: Uri?
        appLinkAction = intent.action
        appLinkData = intent.data

        if (Intent.ACTION_VIEW == appLinkAction) {
            val params =
                    arrayOf<String?>("configure", "action", "terminalId", "trackerId", "server", "port", "vehicleName", "close", "enabled", "token","address","terminalName","trackingEnabled","notificationsEnabled")
            val paramMap: MutableMap<String?, String?> = HashMap()
            // Parameters missing from the URI are stored as null, and each one is read into a
            // local value below.
            for (param in params) paramMap[param] = appLinkData?.getQueryParameter(param)
            val trackerId = paramMap["trackerId"]
            val ip = paramMap["server"]
            val port = paramMap["port"]
            val configure = paramMap["configure"]
            val close = paramMap["close"]
            val vehicleName = paramMap["vehicleName"]
            val action = paramMap["action"]
            val address = paramMap["address"]
            val token = paramMap["token"]
            val trackingEnabled = paramMap["trackingEnabled"]
            val notificationsEnabled = paramMap["notificationsEnabled"]
            val terminalId = paramMap["terminalId"]
            val enabled = paramMap["enabled"]
            val terminalName = paramMap["terminalName"]
            val preferenceSettings = PreferenceSettings(this)

            //Set and exit
            if (configure == "1") {
                preferenceSettings.run {
                    edit()
                    this.trackerId = trackerId
                    this.ip = ip
                    // The port must be present and numeric here, since !! and toInt() throw
                    // otherwise.
                    this.port = port!!.toInt()
                    isTrackerIdImei = trackerId == null || trackerId == ""
                    isTrackingEnabled = (trackingEnabled != "0")
                    isNotificationEnabled = (notificationsEnabled != "0")
                    save()
                }

                Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_LONG).show()
            }
            else {
                // Notification links return early in both branches, so the close parameter below
                // does not apply to them.
                if (action == "notifications") {
                    if (!preferenceSettings.isNotificationEnabled) {
                        Toast.makeText(
                                this,
                                getString(R.string.notification_disabled),
                                Toast.LENGTH_LONG
                        ).show()
                        if (ignoreClose) updateSubscriptionStatus() else finish()
                        return
                    }
                    // subscribeToNotifications returns quietly if terminalId, token or a valid
                    // HTTP address is missing.
                    subscribeToNotifications(address, terminalId, terminalName, token, enabled)
                    if (ignoreClose) updateSubscriptionStatus() else finish()
                    return
                }
                else {
                val trackerBufferLength = PreferenceSettings(applicationContext).trackerBufferLength
                // The tracker buffer length is always taken from stored settings, never from the
                // link. A null result, from a missing server or port or a non-numeric port, skips
                // every tracking action.
                val settings = configureTracker(ip, port, trackerId, vehicleName, trackerBufferLength)
                if (settings != null) {
                    if (!preferenceSettings.isTrackingEnabled) {
                        Toast.makeText(
                                this,
                                getString(R.string.tracking_disabled),
                                Toast.LENGTH_LONG
                        ).show()
                        if (ignoreClose) updateSubscriptionStatus() else finish()
                        return
                    }

                    // change toggles the service whatever its state; stop and start act only when
                    // the service is running or stopped respectively. Any other action does
                    // nothing.
                    when (action) {
                        "change" -> {
                            startStopService(settings)
                        }
                        "stop" ->
                            if (isMyServiceRunning(LocationFetcher::class.java)) {
                                startStopService(settings)
                            }
                        "start" -> if (!isMyServiceRunning(LocationFetcher::class.java)) {
                            startStopService(settings)
                        }
                    }
                }
            }
            }
            // Reached after configure and tracking actions; close=1 finishes the activity unless
            // the caller asked to ignore it.
            if ("1" == close && !ignoreClose) {
                finish()
            } else updateSubscriptionStatus()
        }
    }


    /**
     * Builds a high-importance channel whose sound is the raw alarm resource played with ringtone
     * usage, with red light and vibration. Per Android's pattern format, the array means wait 10
     * ms, vibrate 100 ms, wait 10 ms. Below Android O nothing is created.
     */
    fun createNotificationChannel(context: Context) {
        val notificationSoundUri: Uri =
                Uri.parse("android.resource://" + context.packageName + "/" + R.raw.alarm)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = context.getString(R.string.remote_notification_channel_id)
            val channelName = context.getString(R.string.remote_notification_channel_name)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance)
            channel.setSound(notificationSoundUri, AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            channel.lightColor = Color.RED
            channel.vibrationPattern = longArrayOf(10, 100, 10)
            channel.enableVibration(true)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Puts one "terminal: vehicle" line per subscription, joined with CRLF, into the view model.
     * Example: two subscriptions give "Gate: Truck 7\r\nDock: " followed by the unknown text when
     * the second has no vehicle name yet.
     */
    fun formatSubscriptions(
        notificationSubscriptionList: NotificationSubscriptionList
    ) {
        val subscriptionText =
                notificationSubscriptionList.subscriptions.joinToString(separator = "\r\n") {
                    "${it.terminalName}: ${it.vehicleName ?: getString(R.string.unknown)}"
                }
        binding?.quickTrackerViewModel?.setSubscriptions(subscriptionText)
    }

    /**
     * Copies the two feature flags into the view model and then re-checks every stored
     * subscription with its server. The stored list and the shown text are rewritten only after
     * all checks have answered.
     */
    private fun updateSubscriptionStatus() {
        val preferenceSettings = PreferenceSettings(this)
        binding?.quickTrackerViewModel?.setTrackingEnabled(
                preferenceSettings.isTrackingEnabled)
        binding?.quickTrackerViewModel?.setNotificationEnabled(
                preferenceSettings.isNotificationEnabled)

        val notificationSubscriptionList: NotificationSubscriptionList =
                preferenceSettings.notifications

        val activity = this
        // Without a Firebase token nothing is checked, and the subscription text keeps its
        // previous value.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            val firebaseId: String? = task.result
            val client = OkHttpClient()
            val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
            val gson = Gson()
            // Counts the replies still pending; the last one to arrive writes the result. With no
            // subscriptions no call is made, so nothing is saved or shown.
            var numberOfCalls = notificationSubscriptionList.subscriptions.size
            // The loop runs over a copy because response callbacks may remove items from the live
            // list while it is still being walked.
            for (subscription in notificationSubscriptionList.subscriptions.toList()) {

                // The stored request is reused with its action changed to checkstatus, so the
                // terminal id, Firebase id and token sent are those saved when subscribing.
                subscription.notificationRequest?.action = "checkstatus"
                val json = gson.toJson(subscription.notificationRequest)
                val body = json!!.toRequestBody(JSON)
                val request =
                        Request.Builder().url(subscription.url!!)
                            .post(body)
                            .build()
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        updateSubscriptionText()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {

                            val vehicleName: String? =
                                    gson.fromJson(response.body?.charStream()?.readText(), String::class.java)
                            if (!response.isSuccessful) {
                                throw IOException("Unexpected code $response")
                            }
                            // Callbacks run on OkHttp threads, so changes to the shared list are
                            // synchronized. A subscription is kept only if the server returned a
                            // name and it was made with the current Firebase token. A null answer
                            // or a changed token drops it.
                            synchronized(notificationSubscriptionList) {
                                if (vehicleName != null && firebaseId == subscription.notificationRequest?.firebaseId) {
                                    subscription.vehicleName = vehicleName
                                } else
                                    notificationSubscriptionList.subscriptions.remove(subscription)
                            }
                            updateSubscriptionText()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            // An error answer keeps the subscription, as a failed call does.
                            updateSubscriptionText()
                        } finally {
                            response.close()
                        }
                    }

                    // Every reply, failed or not, counts down once. The call that reaches zero
                    // saves the pruned list and formats it, so each reply must arrive exactly once
                    // for the save to happen.
                    private fun updateSubscriptionText() {
                        synchronized(notificationSubscriptionList) {
                            if (--numberOfCalls == 0) {

                                PreferenceSettings(activity).run {
                                    edit()
                                    notifications = notificationSubscriptionList
                                    save()
                                }

                                activity.formatSubscriptions(notificationSubscriptionList)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Subscribes this device to a terminal's push notifications: it builds the sound channels,
     * gets the Firebase token, posts a subscribe request to the given address and, on success,
     * stores the subscription.
     */
    private fun subscribeToNotifications(
        address: String?,
        terminalId: String?,
        terminalName: String?,
        token: String?,
        enabled: String?
    ) {
        // A link without the terminal's id, token or web address has nothing to subscribe to.
        if (terminalId == null || token == null || address?.toHttpUrlOrNull() == null) return
        Toast.makeText(this, "Subscribing", Toast.LENGTH_LONG).show()
        // The channels are created only above Android O, not on O itself. Three channel ids are
        // used: the base id, and the base id with "alarm" and with "lowAlarm" appended.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            RemoteFirebaseMessagingService.createNotificationChannel(
                baseContext,
                "" + getString(R.string.remote_notification_channel_id),
                "" + getString(R.string.remote_notification_channel_id),
                "alarm"
            )
            RemoteFirebaseMessagingService.createNotificationChannel(
                baseContext,
                getString(R.string.remote_notification_channel_id) + "alarm",
                getString(R.string.remote_notification_channel_id) + "alarm",
                "alarm"
            )
            RemoteFirebaseMessagingService.createNotificationChannel(
                baseContext,
                getString(R.string.remote_notification_channel_id) + "lowAlarm",
                getString(R.string.remote_notification_channel_id) + "lowAlarm",
                "lowAlarm"
            )
        }

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@addOnCompleteListener
            }
            val firebaseId = task.result

            //Change notificationService restriction setting
            val handler = Handler(Looper.getMainLooper())
            // After a short delay the system screen for do-not-disturb access opens if this app
            // lacks it. The request code-free startActivity does not wait for an answer.
            handler.postDelayed({
               val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!notificationManager.isNotificationPolicyAccessGranted) {
                        val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        startActivity(intent)
                    }
                }
            }, 100)

            Firebase.crashlytics.setCustomKey("firebaseId", firebaseId)
            val client = OkHttpClient()
            val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
            val gson = Gson()
            val isOverrideVolume = PreferenceSettings(applicationContext).isVolumeOverride
            // The terminal id, Firebase token, link token and volume-override flag go into the
            // body. The !! operators rely on the null checks at the top of this method.
            val notificationRequest = NotificationRequest(
                terminalId!!,
                firebaseId!!,
                token!!,
                "subscribe",
                isOverrideVolume
            )
            val json = gson.toJson(notificationRequest)
            val body = json!!.toRequestBody(JSON)
            val request =
                    Request.Builder().url(address!!)
                            .post(body)
                            .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (!response.isSuccessful) {
                            throw IOException("Unexpected code $response")
                        }

                        val setting=PreferenceSettings(this@MainActivity)
                        val notifications = setting.notifications
                        // A subscription is keyed by its URL: a new subscribe to the same address
                        // replaces the old entry instead of adding a second one.
                        val existingSubscription =
                            notifications.subscriptions.firstOrNull { n -> n.url == address }
                        if (existingSubscription != null) notifications.subscriptions.remove(
                            existingSubscription
                        )
                        // The vehicle name starts as null and is filled in by the next status
                        // check in updateSubscriptionStatus.
                        notifications.subscriptions.add(
                            NotificationSubscription(
                                address, terminalName, null, notificationRequest
                            )
                        )

                        setting.run{
                            edit()
                            this.notifications = notifications
                            save()
                        }

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } finally {
                        response.close()
                    }
                }
            })
        }
    }

    /**
     * Builds tracker settings from link values and returns null when they cannot form a target.
     * Example: ip "h" and port "5000" give port 5000, but port "abc" or a missing ip or port gives
     * null. A missing trackerId switches to the IMEI as id.
     */
    private fun configureTracker(
        ip: String?,
        port: String?,
        trackerId: String?,
        vehicleName: String?,
        trackerBufferLength: Int
    ): ParcelableSettings? {
        val settings = Settings()
        if (ip == null) return null
        if (port == null) return null
        settings.ip = ip
        try {
            settings.port = port.toInt()
        } catch (e: Exception) {
            // A port that is not a number is as good as none.
            return null
        }
        if (trackerId == null) {
            settings.isTrackerIdImei = true
        } else {
            settings.trackerId = trackerId
            settings.isTrackerIdImei = false
        }
        settings.vehicleName = vehicleName
        settings.trackerBufferLength = trackerBufferLength
        return ParcelableSettings(settings)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.activity_action_bar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Coming back to the foreground stops StatusHeadService, the counterpart of the hand-off in
     * onStop, and resumes the WebViews. Both the indicator and the subscriptions are refreshed.
     */
    override fun onResume() {
        super.onResume()

        stopService(Intent(this, StatusHeadService::class.java))
        isInBackground = false

        binding?.webView1?.onResume()
        binding?.webView2?.onResume()
        binding?.webView3?.onResume()

        updateState()
        updateSubscriptionStatus()
    }

    /**
     * Sets the button label, status text and green or red circle from whether LocationFetcher is
     * running. The timer calls it every second.
     */
    fun updateState() {


         if (isMyServiceRunning(
                        LocationFetcher::class.java
                )
        ) {
            binding?.btnStartStop?.setText(getText(R.string.btnStop))

            binding?.txtStartStop?.setText(getText(R.string.txtStarted))
            binding?.layoutStartStop?.setBackgroundResource(R.drawable.ic_green_circle)
        } else {
            binding?.btnStartStop?.setText(getText(R.string.btnStart))

            binding?.txtStartStop?.setText(getText(R.string.txtStopped))
            binding?.layoutStartStop?.setBackgroundResource(R.drawable.ic_red_circle)
        }

    }

    /**
     * Matches by class name against the services ActivityManager reports.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * The WebViews are paused together with the activity.
     */
    override fun onPause() {
        binding?.webView1?.onPause()
        binding?.webView2?.onPause()
        binding?.webView3?.onPause()

        if (!isChangingConfigurations) {
            isInBackground = true
        }
        super.onPause()
    }

    /**
     * PreferenceSettings is passed where a Settings is expected, so the button toggles the service
     * with the stored settings.
     */
    fun onStartStopClick(view: View) {
        startStopService(
                PreferenceSettings(applicationContext)
        )
    }

    /**
     * If the service is stopped, it is started; if it is running, it is stopped and the view model
     * is reset. Before starting, it needs fine location and phone state permissions and at least
     * one location provider. A missing one ends the call after a prompt, so the user has to tap
     * again.
     */
    private fun startStopService(settings: Settings) {
        if (!isMyServiceRunning(
                        LocationFetcher::class.java
                )
        ) {
            // Crashlytics keys record which tracker and vehicle started the session, using "[not
            // set]" for null values.
            Firebase.crashlytics.setCustomKey(
                    "trackerId",
                    settings.trackerId ?: "[not set]"
            )
            Firebase.crashlytics.setCustomKey(
                    "vehicleName",
                    settings.vehicleName ?: "[not set]"
            )

            if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        0
                )

                return
            }
            if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.READ_PHONE_STATE
                    )
                    != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        0
                )

                return
            }
            var gps_enabled = false
            var network_enabled = false
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // A provider that throws when queried is treated as disabled.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ex: Exception) {
            }
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (ex: Exception) {
            }
            // With GPS and network both off, the user is offered the location settings screen and
            // the service is not started.
            if (!gps_enabled && !network_enabled) {
                AlertDialog.Builder(this)
                        .setMessage(R.string.gps_network_not_enabled)
                        .setPositiveButton(R.string.open_location_settings) { paramDialogInterface, paramInt -> startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                return
            }
            (applicationContext as QuickTracker).viewModel.setVehicleName(settings.vehicleName ?: "")
            (applicationContext as QuickTracker).viewModel.setTrackerId(settings.getActualTrackerId(baseContext) ?: "")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(LocationFetcher.getStartIntent(applicationContext, settings))
            } else {
                startService(LocationFetcher.getStartIntent(applicationContext, settings))
            }
        }
        else {
            // Stopping puts the stored name and id back and clears the send status, so the screen
            // no longer shows the ended session's values.
            stopService(LocationFetcher.getStartIntent(applicationContext, settings))
            //clear all data
            val quickTrackerViewModel = (applicationContext as QuickTracker).viewModel
            quickTrackerViewModel.setVehicleName(PreferenceSettings(this).vehicleName ?: "")
            quickTrackerViewModel.setTrackerId(PreferenceSettings(this).getActualTrackerId(baseContext) ?: "")
            quickTrackerViewModel.setLastLocationSent("")
            quickTrackerViewModel.setNotSent(false)
            quickTrackerViewModel.setLastSuccessfulSent(null)
        }

        updateState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result code of 14 from a launched activity closes this one as well.
        if (resultCode == 14)
        {
            finish()
        }
    }

    override fun onStop() {
        // The hand-off runs only when the app truly went to the background, at least one status
        // head is enabled, and the hand-off has not already happened.
        if (isInBackground && (PreferenceSettings(this).isStatusHead1Enabled
                        || PreferenceSettings(this).isStatusHead2Enabled
                        || PreferenceSettings(this).isStatusHead3Enabled) && terminalIntent == null
        ) {
            // Without overlay permission, the system permission screen opens and the activity
            // stays. The next time it stops, the check runs again.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !android.provider.Settings.canDrawOverlays(this)
                            && (PreferenceSettings(this).isStatusHead1Enabled
                            || PreferenceSettings(this).isStatusHead2Enabled
                            || PreferenceSettings(this).isStatusHead3Enabled))
            ) {
                val intent = Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                )
                startActivity(intent)
            } else {
                // Each WebView's state goes into its own bundle under webView1 to webView3, all
                // nested under the webView extra. Cookies are saved before the WebViews are
                // destroyed and the activity finishes, leaving the status head service in charge
                // of the pages.
                terminalIntent = Intent(applicationContext, StatusHeadService::class.java)
                val bundle = Bundle()
                bundle.putBundle("webView1", Bundle().also { binding?.webView1?.saveState(it) })
                bundle.putBundle("webView2", Bundle().also { binding?.webView2?.saveState(it) })
                bundle.putBundle("webView3", Bundle().also { binding?.webView3?.saveState(it) })
                terminalIntent?.putExtra("webView", bundle)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(terminalIntent)
                } else {
                    startService(terminalIntent)
                }
                SetGetCookie(this).save()
                binding?.webView1?.destroy()
                binding?.webView2?.destroy()
                binding?.webView3?.destroy()
                finish()
            }
        }
        super.onStop()
    }

}
