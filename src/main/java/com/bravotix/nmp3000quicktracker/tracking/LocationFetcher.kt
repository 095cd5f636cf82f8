/*
 * Runs a foreground Android service that keeps taking location fixes and forwards the ones worth
 * sending, along with GPIO motor and siren state, to a remote tracker through a Tracker
 * connection. onStartCommand unpacks Settings from its intent and starts fused location updates
 * when Google Play services is available, or the platform LocationManager otherwise. It also holds
 * a partial wake lock, shows the ongoing notification, saves the settings, and arms a 10 s
 * watchdog timer plus a one-shot check alarm. Each fix passes through the throttling in
 * sendLocation, then a LocationSendTask sends buffered failures and the new point in the
 * background and posts the outcome to the app view model. Callbacks, timer ticks and tasks share
 * lastSentSuccess, notSending, the unsuccessfulLocations buffer and the last motor/siren state.
 * When no success has been seen for over 180 s, the ongoing notification is replaced by an error
 * one.
 */
package com.bravotix.nmp3000quicktracker.tracking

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
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.general.MainActivity
import com.bravotix.nmp3000quicktracker.general.QuickTracker
import com.bravotix.nmp3000quicktracker.settings.ParcelableSettings
import com.bravotix.nmp3000quicktracker.settings.Settings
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
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A started-only service; every onStartCommand resets its counters and re-registers location
 * updates, and onDestroy undoes what the starts set up.
 */
class LocationFetcher : Service() {
    /**
     * Holds the result of the most recent send attempt that finished without an exception, written
     * from doInBackground.
     */
    private var mLocationSent: SendLocationSuccess = SendLocationSuccess.NotSentYet
    /**
     * Last fix that passed the throttling in sendLocation; null until the first fix, which makes
     * that first fix go through unconditionally.
     */
    private var mOldLocationHighAccuracy: Location? = null
    private var mSettings: Settings = Settings()
    private var wakeLock: PowerManager.WakeLock? = null
    private var interval: Int = 0

    private var numberOfErrors: Int = 0
    /**
     * FIFO of points that failed to send, capped at mSettings.trackerBufferLength; a concurrent
     * queue because it is read and written from AsyncTask background threads.
     */
    private val unsuccessfulLocations: Queue<LocationWithMotorAndSiren> = ConcurrentLinkedQueue()
    private var oldLocationForSpeed: Location? = null
    /**
     * Motor/siren state that went out with the last sent point; sendSignals and sendLocation
     * compare new GPIO readings against it to detect a change.
     */
    private var lastMotorSirenState: MotorSiren? = null
    /**
     * Time in epoch milliseconds when motor or siren was last seen on; sendLocation keeps sending
     * every 10 s for 60 s after it.
     */
    private var lastTimeMotorSirenWasOn: Long = 0

    // old location service
    private var mLocationManager: LocationManager? = null
    /**
     * Fallback listener, used only when Play services is missing; each fix replaces newLocation
     * and mCurrentLocation and then goes through the throttling in sendLocation.
     */
    private val mLocationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // store new location from onLocationChanged callback
            newLocation = location
            // The parameter is non-null, so this block runs for every delivered fix.
            newLocation?.let {
                mCurrentLocation = newLocation
                sendLocation()
            }
        }

        // Provider status and enable/disable events are ignored; only delivered fixes drive
        // sending.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    // New location service
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mCurrentLocation: Location? = null
    private var newLocation: Location? = null

    /**
     * Serialises the fused callback with the GPIO callback in onStartCommand, so mCurrentLocation,
     * lastMotorSirenState and lastTimeMotorSirenWasOn are not updated by both at once.
     */
    private val lock = ReentrantLock()
    /**
     * Fused provider callback; when a result has no lastLocation, nothing is stored or sent.
     */
    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            lock.withLock {
                super.onLocationResult(locationResult)
                newLocation = locationResult.lastLocation
                newLocation?.let {
                    mCurrentLocation = newLocation
                    sendLocation()
                }
            }
        }
    }

    /**
     * Fixed id for tracking-stopped notifications, so a repeat replaces the earlier one and
     * onStartCommand can cancel it.
     */
    private val trackingErrorId: Int? = 1234
    private var localBroadcastManager: LocalBroadcastManager? = null
    /**
     * Becomes true on the first successful send after a start or after a not-sending alert. The
     * 180 s checks fire only while it is true and reset it, so each outage raises one alert until
     * the next success.
     */
    private var notSending = false
    /**
     * Runs the same staleness check as the timer task whenever a local broadcast with
     * M_SERVICE_CHECK_IF_IT_IS_RUNNING_BROADCAST_RECEIVER arrives; registered in onCreate,
     * unregistered in onDestroy.
     */
    private val mServiceCheckIfItIsRunningBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val currentDate = Date()
                // Example: last success at 10:00:00 and a broadcast at 10:03:01 gives 181000 ms >
                // 180000, so the error notification reads the not-sending text followed by
                // 10:00:00.
                if (currentDate.time - lastSentSuccess.time > 180 * 1000 && notSending) {
                    val formatter = SimpleDateFormat("HH:mm:ss")
                    val notification = serviceNotification(
                        true,
                        getString(R.string.tracking_not_sending) + " " + formatter.format(
                            lastSentSuccess.time
                        )
                    )
                    val notificationManager = NotificationManagerCompat.from(context.applicationContext)

                    // Id 9999999 is the one passed to startForeground, so the error notification
                    // replaces the ongoing one instead of adding a second.
                    notificationManager.notify(9999999, notification)
                    notSending = false
                    (applicationContext as QuickTracker).viewModel.setNotSent(true)
                }
            }
        }

    /**
     * Starts at construction time and is reset in onStartCommand, so staleness is counted from the
     * start until the first success.
     */
    private var lastSentSuccess: Date = Date()

    private val handler = Handler()

    private val checkTimer = Timer()

    // A TimerTask is scheduled once, so a later start of the running service keeps the first schedule.
    private var isCheckTimerScheduled = false

    /**
     * Fires on the Timer thread; the AsyncTask with an empty doInBackground only moves the work
     * into onPostExecute, which runs on the main thread where the GPIO sample and the notification
     * update happen.
     */
    private val checkTimerTask: TimerTask = object : TimerTask() {
        override fun run() {
            BackgroundTask().execute()
        }

        inner class BackgroundTask : AsyncTask<Unit, Unit, Unit>() {
            override fun onPostExecute(result: Unit) {
                super.onPostExecute(result)

                // Records one GPIO sample per tick, so motorAndSirenData gains an entry every 10
                // s.
                addMotorUrgentToList()

                // Check if not sending more than 3 minutes.
                val currentDate = Date()
                // Same rule as the broadcast receiver: alert only after more than 180 s without
                // success, and only once per outage because notSending is cleared below.
                if (currentDate.time - lastSentSuccess.time > 180 * 1000 && notSending) {
                    val formatter = SimpleDateFormat("HH:mm:ss")
                    val notification = serviceNotification(
                        true,
                        getString(R.string.tracking_not_sending) + " " + formatter.format(
                            lastSentSuccess.time
                        )
                    )
                    val notificationManager =
                        NotificationManagerCompat.from(applicationContext)

                    notificationManager.notify(9999999, notification)
                    notSending = false
                    (applicationContext as QuickTracker).viewModel.setNotSent(true)
                }
            }

            override fun doInBackground(vararg params: Unit?) {
            }
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts; every other result code makes changeAccuracy use the
     * platform LocationManager.
     */
    fun isGooglePlayServicesAvailable(context: Context): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
        if (resultCode == ConnectionResult.SUCCESS) {
            return true
        }
        return false
    }

    private val channelId = "com.bravotix.nmp3000quicktracker.LocationFetcher"
    private val channelIdError =
        "com.bravotix.nmp3000quicktracker.LocationFetcher.Errors"

    /**
     * On Android O and later registers two channels: a low-importance, silent, green one for the
     * running status and a high-importance, silent, red one with vibration for errors. It is
     * called before each error notification, so it runs many times with the same ids.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.nmp3000quicktracker_channel_statusHeadService)
            val descriptionText =
                getString(R.string.notification_channel_application_running_description)
            var importance = NotificationManager.IMPORTANCE_LOW
            var channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
                setSound(
                    null, AudioAttributes.Builder()
                        .build()
                )
                lightColor = Color.GREEN
            }
            // Register the channel with the system
            var notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)

            var errorChannel: CharSequence =
                getString(R.string.notification_channel_trackingErrors)
            var errorDescriptionText =
                getString(R.string.notification_channel_application_errors_description)
            var errorImportance = NotificationManager.IMPORTANCE_HIGH
            channel = NotificationChannel(channelIdError, errorChannel, errorImportance).apply {
                description = errorDescriptionText
                setSound(
                    null, AudioAttributes.Builder()
                        .build()
                )
                lightColor = Color.RED
                // Starts at once, then five 200 ms pulses separated by 200 ms pauses.
                vibrationPattern = longArrayOf(0, 200, 200, 200, 200, 200, 200, 200, 200, 200)
            }
            // Register the channel with the system
            notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Builds an id from the current day and time, e.g. the 25th at 14:03:07 gives "25140307" and
     * so 25140307; the largest value, 31235959, fits in an Int. Two calls within the same second
     * give the same id, and the second notification replaces the first.
     */
    private fun createID(): Int {
        val now = Date()
        return Integer.parseInt(SimpleDateFormat("ddHHmmss", Locale.US).format(now))
    }

    /**
     * Posts a high-priority error notification on the error channel and returns the id used, so a
     * caller can cancel it with clearNotification; a non-null number is shown as the notification
     * count.
     */
    fun displayNotification(
        context: Context,
        title: String,
        description: String,
        id: Int?,
        number: Int?
    ): Int {
        createNotificationChannel()
        val icon = BitmapFactory.decodeResource(
            resources,
            R.drawable.error_big
        )
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        var builder = NotificationCompat.Builder(context, channelIdError)
            .setSmallIcon(R.drawable.error)
            .setLights(Color.RED, 300, 300)
            .setColor(resources.getColor(android.R.color.holo_red_light))
            .setContentTitle(title)
            .setContentText(description)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setLargeIcon(icon) // <-- Set the large icon
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 200, 200, 200, 200, 200, 200, 200, 200, 200))
        if (number != null) {
            builder.setNumber(number)
        }

        val notificationManager = NotificationManagerCompat.from(context)

        // Use the given id or generate one from the current time.
        val ret = id ?: createID()
        notificationManager.notify(ret, builder.build())
        return ret
    }

    fun clearNotification(context: Context, id: Int) {
        var notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(id);
    }

    /**
     * Restarts location updates at a 10 s interval. The previous registration of the same listener
     * or callback is removed first, so repeated starts do not register it twice. Registration is
     * posted to the main looper and skipped silently when either location permission is missing;
     * then no fixes arrive and only GPIO changes through sendSignals send points.
     */
    private fun changeAccuracy() {
        if (!isGooglePlayServicesAvailable(baseContext)) {
            // Check if old location manager exists and remove updates.
            if (mLocationManager == null) mLocationManager =
                baseContext.getSystemService(LOCATION_SERVICE) as LocationManager
            // Removes the listener before registering it again below.
            mLocationManager!!.removeUpdates(mLocationListener)


            // Old location service
            mLocationManager =
                baseContext.getSystemService(LOCATION_SERVICE) as LocationManager
            // Asks for a fine, no-cost provider that reports speed and bearing; speed feeds the 1
            // m/s movement test in sendLocation.
            val criteria = Criteria()
            criteria.powerRequirement = Criteria.POWER_HIGH
            criteria.accuracy = Criteria.ACCURACY_FINE
            criteria.isSpeedRequired = true
            criteria.isAltitudeRequired = false
            criteria.isBearingRequired = true
            criteria.isCostAllowed = false

            // Posted to the main looper, so Looper.myLooper() inside is the main looper and fixes
            // are delivered on the main thread.
            Handler(mainLooper).post {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return@post
                }
                // 10000 ms minimum time and 0 m minimum distance, so updates are paced by time
                // only.
                mLocationManager!!.requestLocationUpdates(
                    10000,
                    0F,
                    criteria,
                    mLocationListener,
                    Looper.myLooper()
                )
            }
        } else {
            // The client is created lazily only to remove any earlier callback; it is fetched
            // again below before the new request.
            if (mFusedLocationClient == null)
                mFusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(this)
            // Removes callback.
            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)

            // Init request with params.
            interval = 10000

            // High-accuracy request with a 10000 ms interval, matching the platform path.
            mLocationRequest = LocationRequest.create()
            mFusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this)
            val localLocationRequest = mLocationRequest as LocationRequest
            localLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            localLocationRequest.setInterval(10000)

            // Start request.
            Handler(mainLooper).post {
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    return@post
                }
                mFusedLocationClient!!.requestLocationUpdates(
                    localLocationRequest,
                    mLocationCallback,
                    Looper.myLooper()
                )
            }
        }
    }

    /**
     * Requires the intent shape built by getStartIntent: an extra bundle "settings" holding a
     * parcelable "settings"; otherwise the !! operators throw. START_REDELIVER_INTENT below makes
     * the system redeliver the same intent on restart, which keeps this precondition.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        mSettings =
            intent.getBundleExtra("settings")!!.getParcelable("settings")!!

        // GPIO listening starts only when both flags are set; its callback takes the same lock as
        // the fused callback before sendSignals.
        if (mSettings.isGPIONoFix && mSettings.isGPIO) {
            GpioManager.startListeningUrgentMotor(object : Callback {
                override fun onCallback() {
                    lock.withLock {
                        sendSignals()
                    }
                }
            }, 60, 10)
        }

        changeAccuracy()

        // Cancels notifications left over from earlier runs, including the tracking-stopped one
        // and the ongoing/not-sending one under 9999999.
        clearNotification(baseContext, trackingErrorId!!)
        clearNotification(baseContext, 3)

        clearNotification(baseContext, 9999999)
        clearNotification(baseContext, 9999991)
        // Resets the staleness clock and the one-alert flag, so a fresh start is not reported as
        // not sending straight away.
        lastSentSuccess = Date()
        notSending = false
        (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_not_sent_yet))
        (applicationContext as QuickTracker).viewModel.setVehicleName(mSettings.vehicleName ?: "")
        (applicationContext as QuickTracker).viewModel.setTrackerId(mSettings.getActualTrackerId(baseContext) ?: "")

        // Reset number of errors.
        numberOfErrors = 0

        // Retrieve PowerManager and create new WakeLock.
        val powerManager: PowerManager =
            getSystemService(Context.POWER_SERVICE) as PowerManager
        // Partial wake lock keeps the CPU running with the screen off. It is acquired without a
        // timeout and held until onDestroy, or until a later start replaces it.
        this.wakeLock?.release()
        val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "MyApp::MyWakelockTag"
        ).apply {
            acquire()
        }
        this.wakeLock = wakeLock

        // Initialize foreground service with notification.
        val notification = serviceNotification(
            false,
            baseContext.getText(R.string.tracking_is_running).toString()
        )

        // Notification ID cannot be 0.
        startForeground(9999999, notification)

        // Store the current tracker settings in shared preferences.
        val sharedPreferences =
            com.bravotix.nmp3000quicktracker.settings.PreferenceSettings(
                this.applicationContext
            )

        sharedPreferences.edit()

        // The same key is set to null in onDestroy, so the stored settings describe only a running
        // tracker.
        sharedPreferences.trackerSettings = ParcelableSettings(mSettings)
        sharedPreferences.save()

        // First tick after 30 s, then every 10 s; with fixed-rate scheduling, ticks delayed by a
        // busy thread are caught up.
        if (!isCheckTimerScheduled) checkTimer.scheduleAtFixedRate(checkTimerTask, 30000, 10000)
        isCheckTimerScheduled = true

        // One-shot alarm to LocationCheckAlarmReceiver 90 s after each start. The same component
        // and request code 1 with FLAG_UPDATE_CURRENT give the same PendingIntent, so each start
        // re-arms the single alarm.
        val intentCheck = Intent(
            applicationContext,
            LocationCheckAlarmReceiver::class.java
        )
        intentCheck.setPackage(packageName)
        // From Android S on, a PendingIntent must state its mutability, hence FLAG_MUTABLE there.
        val pendingIntentCheck = PendingIntent.getBroadcast(
            applicationContext,
            1,
            intentCheck,
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        )
        val alarmManager =
            applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val checkAlarmDelay = 90 * 1000

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Doze mode introduced in SDK 23, for phones after this version, ensure alarmManager wakes them up
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + checkAlarmDelay,
                pendingIntentCheck
            )
        } else {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + checkAlarmDelay,
                pendingIntentCheck
            )
        }

        super.onStartCommand(intent, flags, startId)
        // Redelivers the last intent after the process is killed, so onStartCommand gets its
        // settings again.
        return START_REDELIVER_INTENT
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Builds either the error notification or the running notification; all of them are ongoing,
     * carry the app name and the actual tracker id in the title, and open MainActivity when
     * tapped. Below Android O the running variant uses NotificationCompat without a channel.
     */
    private fun serviceNotification(isError: Boolean, text: String): Notification {
        if (isError) {
            createNotificationChannel()

            var icon = BitmapFactory.decodeResource(
                resources,
                R.drawable.error_big
            )
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val builder =
                NotificationCompat.Builder(baseContext, channelIdError)
                    .setSmallIcon(R.drawable.error)
                    .setLights(Color.RED, 300, 300)
                    .setColor(resources.getColor(android.R.color.holo_red_light))
                    .setContentTitle(getString(R.string.app_name) + ": " + mSettings.getActualTrackerId(baseContext))
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setLargeIcon(icon) // <-- Set the large icon
                    .setSound(soundUri)
                    .setVibrate(longArrayOf(0, 400, 200, 200))
                    .setOngoing(true)


            // Create an explicit intent for an Activity in your app
            val resultIntent = Intent(this, MainActivity::class.java)

            // Create the TaskStackBuilder
            val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(baseContext).run {
                // Add the intent, which inflates the back stack
                addNextIntent(resultIntent)
                // Get the PendingIntent containing the entire back stack
                getPendingIntent(
                    0,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means all three branches share one
            // PendingIntent for opening MainActivity.
            builder.setContentIntent(resultPendingIntent)
            return builder.build()
        } else {
            var icon = BitmapFactory.decodeResource(
                resources,
                R.mipmap.ic_launcher
            )
            // On O and later the running channel is created again here with default importance
            // under the same channelId used in createNotificationChannel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId, baseContext.getText(R.string.nmp3000quicktracker_LocationFetcher),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.setShowBadge(false)
                channel.setSound(null, null)
                val notificationManager =
                    this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                val builder =
                    Notification.Builder(this, channelId)
                        .setContentTitle(getString(R.string.app_name) + ": " + mSettings.getActualTrackerId(baseContext))
                        .setContentText(text)
                        .setLargeIcon(icon)
                        .setSmallIcon(R.drawable.ic_stat_radar)
                        .setColor(Color.GREEN)
                        .setOngoing(true)
                // Create an explicit intent for an Activity in your app
                val resultIntent = Intent(this, MainActivity::class.java)

                // Create the TaskStackBuilder
                val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(baseContext).run {
                    // Add the intent, which inflates the back stack
                    addNextIntent(resultIntent)
                    // Get the PendingIntent containing the entire back stack
                    getPendingIntent(
                        0,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
                builder.setContentIntent(resultPendingIntent)
                return builder.build()
            } else {
                val builder =
                    NotificationCompat.Builder(this)
                        .setContentTitle(getString(R.string.app_name) + ": " + mSettings.getActualTrackerId(baseContext))
                        .setContentText(text)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setLargeIcon(icon) // <-- Set the large icon
                        .setColor(Color.GREEN)
                builder.setSmallIcon(R.drawable.ic_stat_radar)
                builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                builder.setOngoing(true)
                // Create an explicit intent for an Activity in your app
                val resultIntent = Intent(this, MainActivity::class.java)

                // Create the TaskStackBuilder
                val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(baseContext).run {
                    // Add the intent, which inflates the back stack
                    addNextIntent(resultIntent)
                    // Get the PendingIntent containing the entire back stack
                    getPendingIntent(
                        0,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
                builder.setContentIntent(resultPendingIntent)
                return builder.build()
            }
        }
    }

    /**
     * Runs when the app's task is swiped away. It resets the view model, records a non-fatal
     * Crashlytics event and sets an alarm-clock alarm 500 ms ahead to LocationAlarmReceiver,
     * carrying the settings in the same bundle layout that getStartIntent builds.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        (applicationContext as QuickTracker).viewModel.setNotSent(false)
        (applicationContext as QuickTracker).viewModel.setLastSuccessfulSent(null)
        (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_not_sent_yet))
        val e = Exception("Location service stopped.")
        val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.recordException(e)


        val intentRestart = Intent(
            applicationContext,
            LocationAlarmReceiver::class.java
        )
        intentRestart.setPackage(packageName)
        val bundle = Bundle()
        bundle.putParcelable("settings", ParcelableSettings(mSettings))
        intentRestart.putExtra("settings", bundle)
        // Request code 1 matches the check alarm, but the different receiver component keeps the
        // two PendingIntents distinct.
        val pendingIntentRestart = PendingIntent.getBroadcast(
            applicationContext,
            1,
            intentRestart,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val alarmManagerRestart =
            applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // An alarm-clock alarm is exact and may fire during Doze; the same PendingIntent doubles
        // as the alarm's show intent.
        alarmManagerRestart.setAlarmClock(
            AlarmManager.AlarmClockInfo(
                System.currentTimeMillis() + 500,
                pendingIntentRestart
            ),
            pendingIntentRestart
        )

        // A second non-fatal record confirms in Crashlytics that the restart alarm was set.
        val eA = Exception("AlarmManager is set.")
        val crashlyticsA: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
        crashlyticsA.recordException(eA)
        super.onTaskRemoved(rootIntent)
        return
    }

    /**
     * Registers the staleness receiver once per service instance; onDestroy unregisters it.
     */
    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mServiceCheckIfItIsRunningBroadcastReceiver,
            IntentFilter(M_SERVICE_CHECK_IF_IT_IS_RUNNING_BROADCAST_RECEIVER)
        )
    }

    /**
     * Tears down receiver, timer, handler posts and location updates, then releases the wake lock.
     * The exception is ignored, which covers releasing a lock that is no longer held. After that
     * it resets the view model, records a non-fatal event and clears the stored tracker settings.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceCheckIfItIsRunningBroadcastReceiver)
        checkTimer.cancel()
        handler.removeCallbacksAndMessages(null)
        if (mFusedLocationClient != null) mFusedLocationClient!!.removeLocationUpdates(
            mLocationCallback
        )
        if (mLocationManager != null) mLocationManager!!.removeUpdates(mLocationListener)

        try {
            if (wakeLock != null)
                wakeLock!!.release()

        } catch (e: Exception) {
            // ignored
        }
        (applicationContext as QuickTracker).viewModel.setNotSent(false)
        (applicationContext as QuickTracker).viewModel.setLastSuccessfulSent(null)
        (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_not_sent_yet))
        val e = Exception("Location service stopped.")
        val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.recordException(e)
        val sharedPreferences =
            com.bravotix.nmp3000quicktracker.settings.PreferenceSettings(
                this.applicationContext
            )

        sharedPreferences.edit()
        sharedPreferences.trackerSettings = null
        sharedPreferences.save()
    }

    /**
     * Sends a point when the GPIO motor or siren state changes, outside the location callbacks. It
     * uses a copy of the last fix, or an empty location when none exists, stamped with the current
     * time and a 10000 m accuracy radius. Example: the last sent state is motor=false, siren=false
     * and motor turns true, so a point goes out and lastTimeMotorSirenWasOn becomes now.
     */
    private fun sendSignals() {
        val location = if (mCurrentLocation != null) {
            // A copy, so changing accuracy and time does not alter mCurrentLocation, which
            // sendLocation and mOldLocationHighAccuracy may reference.
            Location(mCurrentLocation!!)
        } else {
            Location("fake")
        }
        location.accuracy = 10000.0f
        // The UTC calendar gives plain epoch milliseconds; the time zone does not change the
        // value.
        location.time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis

        // The siren field is filled from GpioManager.urgent.
        val newMotorSirenState = if (mSettings.isGPIO)
            MotorSiren(
                location.time,
                GpioManager.motor,
                GpioManager.urgent
            )
        else
            null
        // Without GPIO there is no state to report, and an unchanged motor/siren pair is not sent
        // again.
        if (newMotorSirenState == null) {
            return
        }
        // Execute if state changed
        if (lastMotorSirenState != null && lastMotorSirenState?.siren == newMotorSirenState.siren && lastMotorSirenState?.motor == newMotorSirenState.motor) {
            return
        }

        // AsyncTask.execute uses the shared serial executor, so send tasks run one at a time in
        // order, which keeps buffer flushing and appending from interleaving.
        LocationSendTask().execute(
            LocationWithMotorAndSiren(
                location,
                newMotorSirenState
            )
        )
        lastMotorSirenState = newMotorSirenState
        if (newMotorSirenState.siren == true || newMotorSirenState.motor == true) {
            lastTimeMotorSirenWasOn = newMotorSirenState.time
        }
    }

    /**
     * Decides whether the current fix is sent. Fixes more than 10 s older than now are dropped: a
     * fix at 12:00:00 seen at 12:00:11 is 11000 ms old, so it is dropped. Example: last sent at
     * t=0 and a fix at t=15 s with speed 0.5 m/s, motor and siren off and unchanged, and last on
     * over 60 s ago, is skipped. At 2 m/s it is sent, and at t=60 s it is sent regardless.
     */
    private fun sendLocation() {
        val actualTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
        if (mCurrentLocation == null || mCurrentLocation!!.time < actualTime - 10000) {
            return
        }

        val newMotorSirenState = if (mSettings.isGPIO)
            MotorSiren(
                mCurrentLocation!!.time,
                GpioManager.motor,
                GpioManager.urgent
            )
        else
            null
        // Send if there is no previous location, if after 10 s the vehicle moves, the motor/siren
        // state changed or was recently on, or if at least 60 s have passed.
        if (mOldLocationHighAccuracy == null ||
            (mCurrentLocation!!.time - mOldLocationHighAccuracy!!.time >= 10000 &&
                (mCurrentLocation!!.speed > 1.0 ||
                    lastMotorSirenState?.motor != newMotorSirenState?.motor ||
                    lastMotorSirenState?.siren != newMotorSirenState?.siren ||
                    mCurrentLocation!!.time - lastTimeMotorSirenWasOn <= 60000 ||
                    newMotorSirenState?.motor == true ||
                    newMotorSirenState?.siren == true)) ||
            mCurrentLocation!!.time - mOldLocationHighAccuracy!!.time >= 60000
        ) {
            // The sent fix becomes the reference for the next 10 s and 60 s tests, and its GPIO
            // state the reference for change detection.
            mOldLocationHighAccuracy = mCurrentLocation
            lastMotorSirenState = newMotorSirenState
            if (newMotorSirenState?.siren == true || newMotorSirenState?.motor == true) {
                lastTimeMotorSirenWasOn = actualTime
            }
        } else {
            return
        }

        // Sends the fix object itself together with the GPIO state sampled above.
        LocationSendTask().execute(
            LocationWithMotorAndSiren(
                mCurrentLocation!!,
                newMotorSirenState
            )
        )
    }

    /**
     * Rolling history of GPIO samples appended on every timer tick and capped at 100 entries,
     * about 1000 s at one sample per 10 s.
     */
    private val motorAndSirenData = LinkedList<MotorSiren>()

    private fun addMotorUrgentToList() {
        val currentTimeInMilli = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis

        if (mSettings.isGPIO) {
            val newMotorSirenState = MotorSiren(
                currentTimeInMilli,
                GpioManager.motor,
                GpioManager.urgent
            )
            motorAndSirenData.add(newMotorSirenState)
            // Drops the oldest sample once the 101st arrives, so the size stays at 100.
            if (motorAndSirenData.size > 100) {
                motorAndSirenData.removeFirst()
            }
        }
    }

    /**
     * Scans the samples in insertion order, which is time order, and keeps the last one not later
     * than the fix, so it returns the state in effect at that time. Returns null when the list is
     * empty or every sample is later.
     */
    private fun getMotorSiren(location: Location): MotorSiren? {
        var ret: MotorSiren? = null
        motorAndSirenData.forEach {
            if (it.time <= location.time) {
                ret = it
            }
        }

        return ret
    }

    /**
     * One network round per point: open a Tracker, send the tracker id, check the ack, flush
     * buffered points, send the new point, close. The background result is then mapped onto the
     * view model and notifications on the main thread.
     */
    private inner class LocationSendTask :
        AsyncTask<LocationWithMotorAndSiren, LocationWithMotorAndSiren, SendLocationSuccess>() {
        override fun onPreExecute() {
        }

        /**
         * Runs on the main thread. On Ok it clears notification 35, moves lastSentSuccess forward
         * and, on the first success after a start or an alert, puts the running notification back
         * under 9999999.
         */
        override fun onPostExecute(result: SendLocationSuccess?) {
            when (result) {
                SendLocationSuccess.Ok -> {
                    (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_success))
                    (applicationContext as QuickTracker).viewModel.setVehicleName(mSettings.vehicleName ?: "")
                    clearNotification(baseContext, 35)
                    lastSentSuccess = Date()
                    (applicationContext as QuickTracker).viewModel.setLastSuccessfulSent(lastSentSuccess)
                    if (!notSending) {
                        notSending = true
                        val notification = serviceNotification(false, getString(R.string.tracking_is_running))

                        val notificationManager =
                        NotificationManagerCompat.from(applicationContext)

                        notificationManager.notify(9999999, notification)
                        (applicationContext as QuickTracker).viewModel.setNotSent(false)
                    }
                }
                SendLocationSuccess.NoConnection -> (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_error_no_connection))
                SendLocationSuccess.NoAck -> (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_error_no_connection))
                SendLocationSuccess.WrongTrackerId -> (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_error_wrong_tracker_id))
                SendLocationSuccess.NoTrackerId -> (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_error_wrong_tracker_id))
                SendLocationSuccess.NoFix -> (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_error_no_fix))
                SendLocationSuccess.BufferSent -> (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_buffer))
                SendLocationSuccess.NotSentYet -> (applicationContext as QuickTracker).viewModel.setLastLocationSent(getString(R.string.sending_not_sent_yet))
                else -> {}
            }


            // Check if not sending more than 3 minutes.
            when (result) {
                // Only these results can raise the not-sending alert here; NoConnection and
                // BufferSent leave it to the timer task and the broadcast receiver.
                SendLocationSuccess.NoAck, SendLocationSuccess.NoFix, SendLocationSuccess.NoTrackerId, SendLocationSuccess.WrongTrackerId, SendLocationSuccess.NotSentYet -> {
                    val currentDate = Date()
                    if (currentDate.time - lastSentSuccess.time > 180 * 1000 && notSending) {
                        val formatter = SimpleDateFormat("HH:mm:ss")
                        val notification = serviceNotification(
                            true,
                            getString(R.string.tracking_not_sending) + " " + formatter.format(
                                lastSentSuccess.time
                            )
                        )
                        val notificationManager =
                            NotificationManagerCompat.from(applicationContext)

                        notificationManager.notify(9999999, notification)
                        notSending = false
                        (applicationContext as QuickTracker).viewModel.setNotSent(true)
                    }
                }
               else -> {}
            }
        }

        /**
         * Returns null for null input; otherwise a dd.MM.yyyy HH:mm:ss.SSS string in the CST6CDT
         * zone, produced by formatting and parsing back through a UTC pattern first.
         */
        @Throws(ParseException::class)
        fun getDateFromLong(time: Long?): String? {
            if (time == null) return null
            val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val timeStr = utcFormat.format(time)
            utcFormat.timeZone = TimeZone.getTimeZone("UTC")
            val timeUTC = utcFormat.parse(timeStr)
            val cstFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS")
            cstFormat.timeZone = TimeZone.getTimeZone("CST6CDT")
            return cstFormat.format(timeUTC)
        }

        /**
         * Always returns a result instead of throwing: any exception becomes NoConnection. Except
         * for Ok and NoFix, the new point ends up in the buffer.
         */
        override fun doInBackground(vararg params: LocationWithMotorAndSiren): SendLocationSuccess {
            var ret: SendLocationSuccess = SendLocationSuccess.Ok
            var tracker: Tracker? = null
            try {
                tracker = Tracker(mSettings.ip ?: "", mSettings.port)
                val imei = mSettings.getActualTrackerId(baseContext)
                // Without a tracker id, tracking cannot continue: the service stops itself and
                // shows the tracking-stopped notification under trackingErrorId.
                if (imei == null) {
                    ret = SendLocationSuccess.NoTrackerId
                    stopSelf()
                    displayNotification(
                        this@LocationFetcher.applicationContext,
                        getString(R.string.vehicle) + mSettings.vehicleName + " " + getString(
                            R.string.tracker_id
                        ) + mSettings.getActualTrackerId(baseContext),
                        getString(R.string.tracking_stopped_unexptected),
                        trackingErrorId,
                        null
                    )
                } else {
                    tracker.sendImei(imei)
                    // checkAck is tri-state: true continues, false means the tracker id was
                    // rejected, and null is treated as no connection.
                    val isOk = tracker.checkAck()
                    if (isOk == true) {
                        // Send buffered locations first, at most 50 per run.
                        var idx = 0
                        // Peeks before sending and removes only after a send that did not return
                        // NoAck, so a point that was not acknowledged stays at the head for the
                        // next run. A buffered point answered with NoFix still counts as
                        // delivered.
                        while (unsuccessfulLocations.isNotEmpty()) {
                            val loc = unsuccessfulLocations.element()
                            if (loc != null) {
                                ret = sendLocation(tracker, loc)
                                if (ret == SendLocationSuccess.NoAck) {
                                    break
                                }
                                unsuccessfulLocations.remove()
                                idx += 1
                                // idx counts removed points, so the loop ends when idx reaches 51;
                                // the new point is then not sent this round and is buffered below.
                                if (idx > 50) {
                                    ret = SendLocationSuccess.BufferSent
                                    break
                                }
                            } else {
                                break
                            }
                        }
                        // The new point goes out only when the buffer is empty, leaving ret at Ok,
                        // or the flush ended on Ok or NoFix.
                        if (ret == SendLocationSuccess.Ok || ret == SendLocationSuccess.NoFix) {
                            ret = sendLocation(tracker, params[0])
                        }
                    } else if (isOk == false) {
                        ret = SendLocationSuccess.WrongTrackerId
                        // A rejected id stops the service and reuses the same tracking-stopped
                        // notification id.
                        stopSelf()
                        displayNotification(
                            this@LocationFetcher.applicationContext,
                            getString(R.string.vehicle) + mSettings.vehicleName + " " + getString(
                                R.string.tracker_id
                            ) + mSettings.getActualTrackerId(baseContext),
                            getString(R.string.tracking_stopped_unexptected),
                            trackingErrorId,
                            null
                        )
                    } else {
                        ret = SendLocationSuccess.NoConnection
                    }
                }
                // Closes the connection on every path that does not throw; the catch below closes
                // it for the others.
                tracker.stopConnection()
                mLocationSent = ret
            } catch (e: Exception) {
                tracker?.stopConnection()
                ret = SendLocationSuccess.NoConnection
            }
            // Example with trackerBufferLength 3: a full buffer [a, b, c] and a failed d becomes
            // [b, c, d]; with length 0 nothing is ever buffered.
            if (ret != SendLocationSuccess.Ok && ret != SendLocationSuccess.NoFix) {
                if (unsuccessfulLocations.size < mSettings.trackerBufferLength) {
                    unsuccessfulLocations.add(params[0])
                } else if (mSettings.trackerBufferLength > 0) {
                    unsuccessfulLocations.remove()
                    unsuccessfulLocations.add(params[0])
                }
            }
            // Written on every run, whatever the result.
            oldLocationForSpeed = params[0].location
            return ret
        }

        /**
         * Sends one point and reads four acks, and only the fourth decides the result. The fix
         * flag returned by Tracker.sendLocation picks Ok or NoFix. I/O and interruption exceptions
         * reach the catch in doInBackground.
         */
        @Throws(IOException::class, InterruptedException::class)
        fun sendLocation(tracker: Tracker, location: LocationWithMotorAndSiren): SendLocationSuccess {
            val fix = tracker.sendLocation(
                location
            )
            tracker.checkAck()
            tracker.checkAck()
            tracker.checkAck()
            val isOk = tracker.checkAck()
            // Example: fourth ack true and fix false gives NoFix; a fourth ack of false or null
            // gives NoAck whatever the fix flag is.
            return if (isOk == true) if (fix) SendLocationSuccess.Ok else SendLocationSuccess.NoFix else SendLocationSuccess.NoAck
        }
    }

    companion object {
        /**
         * Action of the local broadcast that makes the service run its staleness check.
         */
        const val M_SERVICE_CHECK_IF_IT_IS_RUNNING_BROADCAST_RECEIVER =
            "com.bravotix.LocationFetcher.checkIfItIsRunning"

        /**
         * Builds the start intent in the nested layout onStartCommand unpacks: the extra
         * "settings" is a Bundle whose "settings" entry is the ParcelableSettings.
         */
        fun getStartIntent(
            context: Context,
            settings: Settings
        ): Intent {
            val intent = Intent(context, LocationFetcher::class.java)
            val bundle = Bundle()
            bundle.putParcelable("settings", ParcelableSettings(settings))
            intent.putExtra("settings", bundle)
            return intent
        }
    }
}
