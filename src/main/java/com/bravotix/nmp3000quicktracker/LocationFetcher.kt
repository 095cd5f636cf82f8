/*
 * Runs a foreground service that collects device locations and forwards them to a tracker server
 * configured by Settings. getStartIntent packs the settings, and onStartCommand then starts
 * location updates (fused when Google Play services is available, otherwise the platform
 * LocationManager), a wake lock, the foreground notification, a repeating check timer and a
 * one-shot alarm. Each fix goes through sendLocation(), which throttles it and hands it to a
 * LocationSendTask. That task sends the tracker id, then any buffered fixes, then the current fix
 * through Tracker, and keeps undelivered fixes in unsucessfulLocations. Its onPostExecute, the
 * timer and a local broadcast share lastSentSuccess and notSending to replace the foreground
 * notification with an alert after three minutes without a successful send. onTaskRemoved
 * schedules a restart through an alarm, and onDestroy undoes what onStartCommand set up.
 */
package com.bravotix.nmp3000quicktracker

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Queue
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

class LocationFetcher : Service() {
    companion object{
        /**
         * Action of the local broadcast that onCreate registers
         * mServiceCheckIfItIsRunningBroadcastReceiver for; each broadcast runs the three-minute
         * no-success check once.
         */
        const val M_SERVICE_CHECK_IF_IT_IS_RUNNING_BROADCAST_RECEIVER = "com.bravotix.LocationFetcher.checkIfItIsRunning"

        /**
         * Builds the start intent with the settings inside a Bundle under "settings", stored as an
         * extra that is also named "settings". onStartCommand reads exactly this nesting and fails
         * with a null assertion if it is missing, and onTaskRemoved builds the same shape for the
         * restart intent.
         */
        fun getStartIntent(context: Context, settings : Settings): Intent {
            val intent = Intent(context, LocationFetcher::class.java)
            val bundle = Bundle()
            bundle.putParcelable("settings", ParcelableSettings(settings))
            intent.putExtra("settings",bundle)

            return intent

        }
    }
    /**
     * FIFO buffer of fixes whose delivery failed. LocationSendTask fills and drains it on a
     * background thread, so it is a concurrent queue. Its size is bounded by
     * mSettings.trackerBufferLength.
     */
    private var unsucessfulLocations: Queue<Location> = ConcurrentLinkedQueue()

    /**
     * Latest fix from either location callback; sendLocation() reads it on the main thread.
     */
    private var mCurrentLocation: Location? = null
    private var oldLocationForSpeed : Location? = null
    /**
     * Last fix handed to a LocationSendTask, whether or not it was delivered; the throttle in
     * sendLocation() measures elapsed time from it.
     */
    private var mOldLocationHighAccuracy: Location? = null
    private var mLocationSent = SendLocationSuccess.NotSentYet
    private var mSettings : Settings = Settings()

    private val handler = Handler()

    private var mLocationRequest: LocationRequest? = null
    private var newLocation: Location? = null

    private var interval = 0
    private var numberOfErrors:Int = 0

    private  var notSending = false
    /**
     * Time of the last successful send, or of the last start. It is compared against 3*60*1000 ms
     * by all three alert checks.
     */
    private var lastSentSuccess = Date()
    //Gps location manager
    private var mLocationManager: LocationManager? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null

    private var wakeLock: PowerManager.WakeLock? = null
    private var localBroadcastManager:LocalBroadcastManager? = null

    private val channelId = "com.bravotix.nmp3000quicktracker.Main"
    private val channelIdError = "com.bravotix.nmp3000quicktracker.Errors"

    /**
     * Notification id for the alert raised when the tracker id is missing or rejected;
     * onStartCommand cancels it on each start.
     */
    private val trackingErrorId: Int? = 1234

    //Function creating unique identifier
    private fun createID(): Int {
        val now = Date()
        return Integer.parseInt(SimpleDateFormat("ddHHmmss", Locale.US).format(now))
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; every other status sends changeAccuracy
     * down the LocationManager path.
     */
    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
        return resultCode == ConnectionResult.SUCCESS
    }

    /**
     * Fused-provider callback: only the result's last location is used, and a null one is ignored.
     * Delivery happens on the main looper because changeAccuracy registers from a block posted
     * there.
     */
    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            newLocation = locationResult.lastLocation
            if(newLocation != null) {
                mCurrentLocation = newLocation
                sendLocation()
            }
        }
    }

    /**
     * Platform fallback listener with the same effect as mLocationCallback. The status and
     * provider callbacks are left empty, so disabling a provider only stops new fixes.
     */
    private val mLocationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            newLocation = location
            if (newLocation != null) {
                mCurrentLocation = newLocation
                sendLocation()
            }
        }

        override fun onStatusChanged(s: String?, i: Int, bundle: Bundle?) {
        }

        override fun onProviderEnabled(s: String) {
        }

        override fun onProviderDisabled(s: String) {
        }
    }

    /**
     * Registers a low-importance channel for the running notification and a high-importance
     * channel for alerts. Both are silenced with setSound(null, ...), and the alert channel also
     * has a vibration pattern. Calling it again with the same ids does not reset the importance
     * the system already recorded.
     */
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var name = getString(R.string.notification_channel_application_running)
            var description = getString(R.string.notification_channel_application_running_description)
            var importance = NotificationManager.IMPORTANCE_LOW
            var channel = NotificationChannel(channelId, name, importance)
            channel!!.description = description
            channel!!.setSound(null,AudioAttributes.Builder().build())
            channel.lightColor = Color.GREEN
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager!!.createNotificationChannel(channel)

            name = getString(R.string.notification_channel_application_errors)
            description = getString(R.string.notification_channel_application_errors_description)
            importance = NotificationManager.IMPORTANCE_HIGH
            channel = NotificationChannel(channelIdError, name, importance)
            channel!!.description = description
            channel!!.setSound(null,AudioAttributes.Builder().build())
            channel.lightColor = Color.RED
            channel.vibrationPattern = longArrayOf(0, 200, 200, 200, 200, 200, 200, 200, 200, 200)

            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Drops any earlier registration first, so repeated starts do not stack callbacks, and then
     * asks for high-accuracy fixes every 10 s. The request is made inside a block posted to the
     * main looper. Looper.myLooper() there is therefore the main looper, callbacks run on the main
     * thread, and sendLocation() can start an AsyncTask from them. If either location permission
     * is missing, no updates are requested and no error is raised.
     */
    private fun changeAccuracy() {
        val context = baseContext
        if (isGooglePlayServicesAvailable(context)) {
            if (mFusedLocationClient == null) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            }
            
            // On the first call the client has just been created, so this removal only matters on
            // later starts.
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)
            interval = 10 * 1000
            mLocationRequest = LocationRequest.create()
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            mLocationRequest!!.interval = interval.toLong()
            val locationRequest = mLocationRequest!!
            Handler(mainLooper).post {
                if (ActivityCompat.checkSelfPermission(
                        this@LocationFetcher,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(
                        this@LocationFetcher,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    mFusedLocationClient!!.requestLocationUpdates(
                        locationRequest,
                        mLocationCallback,
                        Looper.myLooper()
                    )
                }
            }
        } else {
            // Without Google Play services fall back to the platform location manager
            if (mLocationManager == null) {
                mLocationManager =
                    baseContext.getSystemService(LOCATION_SERVICE) as LocationManager
            }
            // Same as the fused branch: removing the listener before requesting again keeps a
            // single registration across repeated onStartCommand calls.
            mLocationManager!!.removeUpdates(mLocationListener)
            mLocationManager =
                baseContext.getSystemService(LOCATION_SERVICE) as LocationManager

            // Fine accuracy with speed and bearing; the speed matters because sendLocation()
            // compares Location.speed with 1.0.
            val criteria = Criteria().apply {
                powerRequirement = Criteria.POWER_HIGH
                accuracy = Criteria.ACCURACY_FINE
                isSpeedRequired = true
                isAltitudeRequired = false
                isBearingRequired = true
                isCostAllowed = false
            }
            Handler(mainLooper).post {
                if (ActivityCompat.checkSelfPermission(
                        this@LocationFetcher,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(
                        this@LocationFetcher,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Minimum time of 10000 ms and minimum distance of 0 m, so a fix arrives about
                    // every 10 s even when standing still.
                    mLocationManager!!.requestLocationUpdates(
                        10000L,
                        0f,
                        criteria,
                        mLocationListener,
                        Looper.myLooper()
                    )
                }
            }
        }
    }

    /**
     * Runs on every start and restart with fresh settings. It also resets the alert state:
     * lastSentSuccess is set to now and notSending to false, so no alert can fire until a send has
     * succeeded once. START_REDELIVER_INTENT makes the system redeliver the last start intent
     * after killing the service, which keeps the non-null intent and its settings extra available
     * on restart.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId:Int): Int {
        val args = intent.getBundleExtra("settings")!!
        mSettings = args.getParcelable<ParcelableSettings>("settings")!!

        changeAccuracy()
        // Clears the error notifications of an earlier run before tracking restarts.
        clearNotification(baseContext,trackingErrorId!!)
        clearNotification(baseContext ,3)
        clearNotification(baseContext ,9999999)
        clearNotification(baseContext ,9999991)
        lastSentSuccess = Date()
        notSending = false
        (this.applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_not_sent_yet);
        (this.applicationContext as QuickTracker).viewModel.vehicleName = mSettings.vehicleName ?: "";
        (this.applicationContext as QuickTracker).viewModel.trackerId = mSettings.getActualTrackerId(baseContext)?:"";

        // Only reset here; it is not read elsewhere in this class.
        numberOfErrors = 0

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A later start of the running service replaces the wake lock of the earlier one.
        wakeLock?.release()
        // A partial wake lock keeps the CPU running while the screen is off, so fixes and sends
        // continue. It is acquired without a timeout and released in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyApp::MyWakelockTag").apply {
            acquire()
        }

        val notification = serviceNotification(false,baseContext.getText(R.string.tracking_is_running).toString())

        // Id 9999999 is reused by every later notify call in this class, so those calls replace
        // the content of this foreground notification rather than adding new ones.
        startForeground(9999999, notification);

        val settings = PreferenceSettings(applicationContext)
        // Persists the current settings; onDestroy writes null to the same field.
        settings.edit()
        settings.trackerSettings = ParcelableSettings(mSettings)
        settings.save()

        // The first check runs 30 s after start, then one runs every 10 s until onDestroy cancels
        // the timer. A TimerTask is scheduled once, so a later start keeps the first schedule.
        if (!isCheckTimerScheduled) checkTimer.scheduleAtFixedRate(checkTimerTask, 30000, 10*1000)
        isCheckTimerScheduled = true

        // One-shot alarm to LocationCheckAlarmReceiver 90 s from now. It uses request code 1 like
        // the restart alarm in onTaskRemoved, but the target class differs, so the two
        // PendingIntents stay separate. FLAG_UPDATE_CURRENT replaces the extras when the same
        // alarm intent is created again.
        val startIntent: Intent = Intent(applicationContext, LocationCheckAlarmReceiver::class.java)
        startIntent.setPackage(packageName)

        val recurringReminderPIntent = PendingIntent.getBroadcast(
            this.applicationContext, 1,
            startIntent,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val am = this.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Exact and allowed while idle, so Doze does not defer it from API 23 onward.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 90*1000, recurringReminderPIntent)
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()  + 90*1000, recurringReminderPIntent)
        }

        super.onStartCommand(intent, flags, startId)

        return Service.START_REDELIVER_INTENT
    }

    /**
     * Builds the one notification shown under id 9999999. With withVibration it is a high-priority
     * alert on the error channel with sound, vibration and red styling; otherwise it is the quiet
     * "running" notification. The title is the app name plus the tracker id. Tapping either one
     * opens MainActivity with a back stack from TaskStackBuilder.
     */
    private fun serviceNotification(withVibration:Boolean,textToDisplay: String):Notification {
        if(withVibration){
            createNotificationChannel()
            val bmIconBig = BitmapFactory.decodeResource(this.resources, R.drawable.error_big)

            val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val builder = NotificationCompat.Builder(baseContext, this.channelIdError)
                .setSmallIcon(R.drawable.error)
                .setLights(Color.RED, 300, 300)
                .setColor(this.resources.getColor(android.R.color.holo_red_light))
                .setContentTitle(getString(R.string.app_name)+": "+mSettings.getActualTrackerId(baseContext))
                .setContentText(textToDisplay)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(bmIconBig)
                .setSound(alarmSound)
                .setVibrate(longArrayOf(0, 400, 200, 200))
                .setOngoing(true)

            val resultIntent = Intent(this, MainActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT means all three builders in this method
            // reuse one PendingIntent to MainActivity.
            val resultPendingIntent: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) TaskStackBuilder.create(
                this.baseContext
            ).run {
                // Add the intent, which inflates the back stack
                addNextIntent(resultIntent)
                // Get the PendingIntent containing the entire back stack
                    getPendingIntent(0, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT  )
                }
                else{
                    TaskStackBuilder.create(
                        this.baseContext
                    ).run {
                        // Add the intent, which inflates the back stack
                        addNextIntent(resultIntent)
                        // Get the PendingIntent containing the entire back stack
                        getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                    }

                }

            if (resultPendingIntent != null) {
                builder.setContentIntent(resultPendingIntent)
            }

            return builder.build()

        }else {
            val bm = BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This uses the same channelId as createNotificationChannel but with
                // IMPORTANCE_DEFAULT; whichever call registers the id first fixes its importance.
                val notificationChannel = NotificationChannel(
                    channelId,
                    baseContext.getText(R.string.nmp3000quicktracker_channel_01),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                // Configure the notification channel.

                notificationChannel.setShowBadge(false)


                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    notificationChannel
                )

                val builder = Notification.Builder(
                    this,
                    channelId
                )
                    .setContentTitle(getString(R.string.app_name)+": "+mSettings.getActualTrackerId(baseContext))
                    .setContentText(textToDisplay)
                    .setLargeIcon(bm)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(Color.GREEN)
                    .setOngoing(true)


                val resultIntent = Intent(this, MainActivity::class.java)
                val resultPendingIntent: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) TaskStackBuilder.create(
                    this.baseContext
                ).run {
                    addNextIntent(resultIntent)
                    getPendingIntent(0, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT  )
                }
                else{
                    TaskStackBuilder.create(
                        this.baseContext
                    ).run {
                        addNextIntent(resultIntent)
                        getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                    }

                }

                if (resultPendingIntent != null) {
                    builder.setContentIntent(resultPendingIntent)
                }

                return builder.build()
            } else {
                // Before API 26 there are no channels, so priority and the builder settings alone
                // control how it is shown.
                val builder = NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name)+": "+mSettings.getActualTrackerId(baseContext))
                    .setContentText(textToDisplay)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setLargeIcon(bm)
                    .setColor(Color.GREEN)
                builder.setSmallIcon(R.drawable.ic_stat_name)

                builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)


                builder.setOngoing(true)

                val resultIntent = Intent(this, MainActivity::class.java)
                val resultPendingIntent: PendingIntent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) TaskStackBuilder.create(
                    this.baseContext
                ).run {
                    addNextIntent(resultIntent)
                    getPendingIntent(0, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT  )
                }
                else{
                    TaskStackBuilder.create(
                        this.baseContext
                    ).run {
                        addNextIntent(resultIntent)
                        getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                    }

                }
                if (resultPendingIntent != null) {
                    builder.setContentIntent(resultPendingIntent)
                }


                return builder.build()
            }
        }
    }


    /**
     * Started-only service: binding returns null, so clients cannot bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Checks for more than 3*60*1000 = 180000 ms without a successful send. For example, with the
     * last success at 12:00:00, a broadcast at 12:03:01 is 181000 ms later and raises the alert
     * showing 12:00:00. notSending works as an arm flag: a successful send sets it true and an
     * alert sets it false. This gives one alert per outage, and the next success restores the
     * running notification.
     */
    private val mServiceCheckIfItIsRunningBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context : Context, intent: Intent) {
            if(Date().time - lastSentSuccess.time> 3*60*1000){
                if(notSending) {

                    val sdf = SimpleDateFormat("HH:mm:ss")
                    val notification = serviceNotification(true,
                        getString(R.string.tracking_not_sending) + " "+sdf.format(lastSentSuccess.time))
                    with(NotificationManagerCompat.from(context.applicationContext)) {
                        // notificationId is a unique int for each notification that you must define
                        notify(9999999, notification)

                    }

                    notSending = false
                    (applicationContext as QuickTracker).viewModel.notSent = true;
                }
            }
        }
    }

    /**
     * Called when the user removes the app's task. It clears the shared view-model state and
     * records a non-fatal exception in Crashlytics. It then schedules an alarm clock 500 ms ahead
     * that broadcasts the current settings to LocationAlarmReceiver, using the same Bundle nesting
     * as getStartIntent.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        (this.applicationContext as QuickTracker).viewModel.notSent = false;
        (this.applicationContext as QuickTracker).viewModel.lastSuccessfulSent = null;
        (this.applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_not_sent_yet);


        val exp = Exception("Location service stopped.")
        FirebaseCrashlytics.getInstance().recordException(exp)

        val restartServiceIntent: Intent = Intent(applicationContext, LocationAlarmReceiver::class.java)
        restartServiceIntent.setPackage(packageName)
        val bundle = Bundle()
        bundle.putParcelable("settings", ParcelableSettings(mSettings))
        restartServiceIntent.putExtra("settings",bundle)

        val restartServicePendingIntent: PendingIntent = PendingIntent.getBroadcast(
            this.applicationContext, 1,
            restartServiceIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmService: AlarmManager = this.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // setAlarmClock fires at the given time even in Doze. The same PendingIntent serves as the
        // show intent of the AlarmClockInfo.
        alarmService.setAlarmClock(
            AlarmManager.AlarmClockInfo(
                System.currentTimeMillis() + 500,
                restartServicePendingIntent
            ), restartServicePendingIntent
        )
        val exp2 = Exception("AlarmManager is set.")
        FirebaseCrashlytics.getInstance().recordException(exp2)

        super.onTaskRemoved(rootIntent)
    }
    /**
     * The receiver is registered only for the service's lifetime; onDestroy unregisters it.
     */
    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mServiceCheckIfItIsRunningBroadcastReceiver,
            IntentFilter(M_SERVICE_CHECK_IF_IT_IS_RUNNING_BROADCAST_RECEIVER)
        )

    }

    /**
     * A single timer thread per service instance; onDestroy cancels it, and a cancelled Timer
     * cannot be scheduled again.
     */
    private val checkTimer = Timer()
    /**
     * Guards against scheduling the same TimerTask twice, which Timer rejects with an
     * IllegalStateException.
     */
    private var isCheckTimerScheduled = false
    /**
     * Runs on the Timer thread. It starts an AsyncTask with an empty doInBackground only so that
     * the check in onPostExecute runs on the main thread, the thread where
     * LocationSendTask.onPostExecute updates lastSentSuccess and notSending.
     */
    private val checkTimerTask: TimerTask = object : TimerTask() {
        override fun run() {
            BackgroundTask().execute()
        }

        inner class BackgroundTask : AsyncTask<Unit, Unit, Unit>() {
            override fun doInBackground(vararg params: Unit) {
            }

            override fun onPostExecute(result: Unit) {
                super.onPostExecute(result)
                // Same three-minute check as the broadcast receiver, repeated every 10 s, so an
                // outage is reported even when no sends or broadcasts are taking place.
                if(Date().time - lastSentSuccess.time > 3*60*1000){
                    if(notSending){
                        val sdf = SimpleDateFormat("HH:mm:ss")

                        val notification = serviceNotification(true, getString(R.string.tracking_not_sending) + " "+sdf.format(lastSentSuccess.time))
                        with(NotificationManagerCompat.from(applicationContext)) {
                            // notificationId is a unique int for each notification that you must define
                            notify(9999999, notification)

                        }

                        notSending = false
                        (applicationContext as QuickTracker).viewModel.notSent = true;
                    }
                }
            }
        }
    }

    /**
     * Delivers one fix per execution. doInBackground runs the network exchange off the main
     * thread, and onPostExecute publishes the result on the main thread. sendLocation() creates a
     * new instance for each fix, because an AsyncTask can only be executed once.
     */
    private inner class LocationSendTask : AsyncTask<Location?, Location?, SendLocationSuccess?>() {
        @Throws(ParseException::class)
        fun getDateFromLong(mseconds: Long?): String? {
            if(mseconds == null){
                return null
            }
            val fromFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'")
            val fromDateTimeStr = fromFormat.format(mseconds)

            fromFormat.timeZone = TimeZone.getTimeZone("UTC")
            val fromDateForm = fromFormat.parse(fromDateTimeStr)

            val toFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS")
            toFormat.timeZone = TimeZone.getTimeZone("CST6CDT")

            return toFormat.format(fromDateForm)
        }
        /**
         * Protocol order: open a Tracker connection, send the tracker id and read an ack. true
         * means flush the buffer and then send the current fix, false means the id was rejected,
         * and null means there was no connection. Any exception becomes NoConnection. Every result
         * other than Ok or NoFix puts the current fix into the buffer.
         */
        override fun doInBackground(vararg params: Location?): SendLocationSuccess? {
            var ret = SendLocationSuccess.Ok
            var tr: Tracker? = null
            try {
                // A missing ip becomes an empty string; how Tracker handles that is not decided
                // here.
                tr = Tracker(mSettings.ip?:"", mSettings.port)

                val imeI = mSettings.getActualTrackerId(baseContext)
                if (imeI == null) {
                    ret = SendLocationSuccess.NoTrackerId
                    // Without a tracker id the service stops itself and shows the alert under
                    // trackingErrorId; the fix is still buffered because the result is
                    // NoTrackerId.
                    stopSelf()
                    displayNotification(applicationContext, getString(R.string.vehicle)+ mSettings.vehicleName + " "+getString(R.string.tracker_id) + mSettings.getActualTrackerId(baseContext), getString(R.string.tracking_stopped_unexptected), trackingErrorId, null)

                } else {
                    tr.sendImei(imeI)

                    val ack = tr.checkAck()
                    if (ack == true) { //Successfully sent imei
                        var i = 0
                        // Buffered fixes are sent oldest first. Each one is peeked and removed
                        // only if its result is not NoAck, so a NoAck keeps it at the head and
                        // ends the flush. A NoFix result still removes the entry.
                        while (!unsucessfulLocations.isEmpty()) { //send all unsuccessful locations
                            val loc: Location? = unsucessfulLocations.element()
                            if (loc != null) {
                                ret = sendLocation(tr, loc)
                                if (ret != SendLocationSuccess.NoAck) {
                                    unsucessfulLocations.remove()
                                    i++
                                    if (i > 50) {
                                        ret = SendLocationSuccess.BufferSent
                                        break
                                    }
                                } else {
                                    break
                                }
                            } else {
                                break
                            }
                        }
                        // The current fix is sent only after a clean flush. An empty buffer leaves
                        // ret at Ok, so it is sent directly.
                        if (ret == SendLocationSuccess.Ok || ret == SendLocationSuccess.NoFix) {  //if there weren't any errors send current location
                            ret = sendLocation(tr, params[0]!!)
                        }
                    } else if (ack == false) { //wrong tracker id
                        ret = SendLocationSuccess.WrongTrackerId
                        // A rejected tracker id also stops the service and raises the same alert
                        // as a missing id.
                        stopSelf()
                        displayNotification(applicationContext, getString(R.string.vehicle)+mSettings.vehicleName + " "+getString(R.string.tracker_id) + mSettings.getActualTrackerId(baseContext), getString(R.string.tracking_stopped_unexptected), trackingErrorId, null)
                    } else if (ack == null) {
                        ret = SendLocationSuccess.NoConnection
                    }
                }
                // Reached only without an exception; the catch block closes the connection itself.
                tr.stopConnection()
                mLocationSent = ret!!
            } catch (e: Exception) {
                tr?.stopConnection()
                ret = SendLocationSuccess.NoConnection
            }
            // A location that was not delivered waits for the next send at the end of the buffer,
            // which keeps at most trackerBufferLength entries by dropping the oldest.
            if (ret != SendLocationSuccess.Ok && ret != SendLocationSuccess.NoFix) {
                // Example with trackerBufferLength 3: sizes 0, 1 and 2 simply append. At size 3
                // the head is dropped before appending, so the three newest fixes remain. With
                // length 0 or below, nothing is buffered.
                if (unsucessfulLocations.size < mSettings.trackerBufferLength) {
                    unsucessfulLocations.add(params[0]!!)
                } else if (mSettings.trackerBufferLength > 0) {
                    unsucessfulLocations.remove()
                    unsucessfulLocations.add(params[0]!!)
                }
            }
            oldLocationForSpeed = params[0]
            return ret
        }

        @Throws(IOException::class, InterruptedException::class)
        fun sendLocation(tr: Tracker, location: Location): SendLocationSuccess {
            var ret: SendLocationSuccess
            ret = if (tr.sendLocation(location)) {
                SendLocationSuccess.Ok
            } else { //didn't get a fix
                SendLocationSuccess.NoFix
            }
            var i = 0
            while (i < 3) { //check at least three ack
                tr.checkAck()
                i++
            }
            val ack = tr.checkAck()
            if (ack != true) {
                ret = SendLocationSuccess.NoAck
            }
            return ret
        }

        /**
         * Runs on the main thread. It maps the result to a status string for the app's view model.
         * Only Ok moves lastSentSuccess forward, and the first success after start or after an
         * alert puts the running notification back and re-arms notSending. NoAck, NoFix, the
         * tracker-id errors and NotSentYet also run the three-minute alert check. NoConnection and
         * BufferSent rely on the timer and the broadcast for that check.
         */
        override fun onPostExecute(result: SendLocationSuccess?) {
            if (result == SendLocationSuccess.Ok) {
                (applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_success)
                (applicationContext as QuickTracker).viewModel.vehicleName = mSettings.vehicleName ?: "";
                // Cancels the notification with id 35, if one is shown; cancelling an id that is
                // not shown has no effect.
                clearNotification(baseContext, 35)

                lastSentSuccess = Date()
                (applicationContext as QuickTracker).viewModel.lastSuccessfulSent = lastSentSuccess
                if(!notSending) {
                    notSending = true
                    val notification = serviceNotification(false,getString(R.string.tracking_is_running))
                    with(NotificationManagerCompat.from(applicationContext)) {
                        // notificationId is a unique int for each notification that you must define
                        notify(9999999, notification)
                    }
                    (applicationContext as QuickTracker).viewModel.notSent = false;
                }
            } else if (result == SendLocationSuccess.NoConnection) {
                (applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_error_no_connection)
            } else if (result == SendLocationSuccess.NoFix) {
                (applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_error_no_fix)
            } else if (result == SendLocationSuccess.NoTrackerId) {
                (applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_error_wrong_tracker_id)
            } else if (result == SendLocationSuccess.WrongTrackerId) {
                (applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_error_wrong_tracker_id)
            } else if (result == SendLocationSuccess.NoAck) {
                (applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_error_no_connection)
            } else if (result == SendLocationSuccess.BufferSent) {
                (applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_buffer)
            } else if (result == SendLocationSuccess.NotSentYet) {
                (applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_not_sent_yet)
            }
            if (result == SendLocationSuccess.NoAck || result == SendLocationSuccess.NoFix || result == SendLocationSuccess.NoTrackerId || result == SendLocationSuccess.WrongTrackerId ||
                    result == SendLocationSuccess.NotSentYet) {

                // Same three-minute rule and arm flag as the timer and broadcast checks, so only
                // one of the three raises a given alert.
                if(Date().time - lastSentSuccess.time> 3*60*1000){
                    if(notSending) {

                        val sdf = SimpleDateFormat("HH:mm:ss")

                        val notification = serviceNotification(true, getString(R.string.tracking_not_sending) + " "+sdf.format(lastSentSuccess.time))
                        with(NotificationManagerCompat.from(applicationContext)) {
                            // notificationId is a unique int for each notification that you must define
                            notify(9999999, notification)

                        }

                        notSending = false;
                        (applicationContext as QuickTracker).viewModel.notSent = true;
                    }
                }
            }
        }

        override fun onPreExecute() {
        }
    }

    /**
     * Runs on the main thread from the location callbacks. The first fix after start is always
     * sent. Later fixes are sent if at least 10 s have passed since the last sent fix and speed
     * exceeds 1.0, or if at least 60 s have passed regardless of speed; && binds tighter than ||.
     * Example: last sent at t=0, then a fix at t=12 s with speed 2.5 is sent, while at speed 0.5
     * it waits until t=60 s. AsyncTask.execute runs tasks one at a time on its serial executor, so
     * sends do not overlap.
     */
    private fun sendLocation(){
        if (mCurrentLocation != null) {
            val track = LocationSendTask()
            if (mCurrentLocation != null) {
                if(mOldLocationHighAccuracy != null){
                    if(mCurrentLocation!!.time - mOldLocationHighAccuracy!!.time >= 10*1000 && mCurrentLocation!!.speed>1.0 || mCurrentLocation!!.time - mOldLocationHighAccuracy!!.time >= 60*1000){//send every 10 s while moving, otherwise every 60 s
                        mOldLocationHighAccuracy = mCurrentLocation
                        track.execute(mCurrentLocation)
                    }
                }else{
                    mOldLocationHighAccuracy = mCurrentLocation
                    track.execute(mCurrentLocation)
                }
            }
        }
    }

    /**
     * Posts a high-priority alert on the error channel and registers that channel first so it
     * exists on API 26+. A null id is replaced by createID(), and the id used is returned so the
     * caller can cancel the notification later with clearNotification. A non-null number sets the
     * notification's count.
     */
    fun displayNotification(
        context: Context,
        title: String,
        description: String,
        id: Int?,
        number: Int?
    ): Int {
        createNotificationChannel()
        val bmIconBig = BitmapFactory.decodeResource(this.resources, R.drawable.error_big)


        val alarmSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder = NotificationCompat.Builder(context, this.channelIdError)
            .setSmallIcon(R.drawable.error)
            .setLights(Color.RED, 300, 300)
            .setColor(this.resources.getColor(android.R.color.holo_red_light))
            .setContentTitle(title)
            .setContentText(description)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setLargeIcon(bmIconBig)
            .setSound(alarmSound)
            .setVibrate(longArrayOf(0, 200, 200, 200, 200, 200, 200, 200, 200, 200))

        if (number != null) {
            builder.setNumber(number.toInt())
        }
        val notificationManager =
            NotificationManagerCompat.from(context)

        var newId = id
        if (newId == null) {
            newId = createID()
        }

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(newId, builder.build())
        return newId
    }

    /**
     * Cancels the notification with this id through NotificationManagerCompat; it has no effect if
     * none is shown.
     */
    fun clearNotification(context: Context, id: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(id)
    }


    /**
     * Undoes onCreate and onStartCommand: unregisters the receiver, cancels the check timer and
     * stops both kinds of location updates. It also releases the wake lock, resets the view model,
     * logs a Crashlytics event and clears the stored settings. The one-shot alarms that were
     * already scheduled are not cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceCheckIfItIsRunningBroadcastReceiver)

        checkTimer.cancel()
        handler.removeCallbacksAndMessages(null)
        if (mFusedLocationClient != null) {
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)
        }
        if (mLocationManager != null) {
            mLocationManager!!.removeUpdates(mLocationListener)
        }

        // release() throws once the lock is no longer held, for example if it was never acquired
        // again after a release; that exception is ignored here.
        try{
            if(wakeLock != null)
                wakeLock!!.release()
        } catch (e:Exception) {
        }

        (this.applicationContext as QuickTracker).viewModel.notSent = false;
        (this.applicationContext as QuickTracker).viewModel.lastSuccessfulSent = null;
        (this.applicationContext as QuickTracker).viewModel.lastLocationSent = getString(R.string.sending_not_sent_yet);

        val exp = Exception("Location service stopped.")
        FirebaseCrashlytics.getInstance().recordException(exp)

        // Clears the settings saved in onStartCommand, so stored tracker settings are only present
        // while a started instance has not been destroyed.
        val settings = PreferenceSettings(applicationContext)
        settings.edit()
        settings.trackerSettings = null
        settings.save()

    }
}
