/*
 * Turns each push message into a high-priority notification whose sound comes from the message's
 * "sound" field and which opens MainActivity, carrying an optional url extra, when tapped. It also
 * starts the location tracking service if tracker settings exist and the service isn't already
 * running. When the volume override preference is on, the ringer is set to normal and the
 * notification stream to its maximum before posting, then restored five seconds later on the main
 * looper. The saved ringer mode and volume live in fields shared by the raise and restore methods.
 * On Android O and later each sound value gets its own channel.
 */
package com.bravotix.nmp3000quicktracker.notification

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.general.MainActivity
import com.bravotix.nmp3000quicktracker.settings.PreferenceSettings
import com.bravotix.nmp3000quicktracker.tracking.LocationFetcher
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Date

class RemoteFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Ringer mode and notification stream volume saved by setSoundToMax for setSoundBack to put
     * back.
     */
    private var ringMode = 0
    private var volume = 0
    // True from saving the user's volume until it is restored.
    private var isVolumeSaved = false

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Title and body come from the notification payload when present, else from the data map,
        // so each message must carry them in one of the two forms or a NullPointerException is
        // thrown.
        val title: String = remoteMessage.notification?.title ?: remoteMessage.data["title"]!!
        val body: String = remoteMessage.notification?.body ?: remoteMessage.data["body"]!!
        val notification = serviceNotification(title, body, remoteMessage.data["url"], remoteMessage.data["sound"])
        if (PreferenceSettings(applicationContext).isVolumeOverride) {
            setSoundToMax()
        }
        // The tag, parsed as an integer, is the notification id, so a later message with the same
        // tag replaces the one shown; a non-numeric tag makes toInt throw.
        NotificationManagerCompat.from(this).notify(
                remoteMessage.notification?.tag?.toInt() ?: remoteMessage.data["tag"]?.toInt()!!, notification)
        // Raising happens before notify and restoring waits 5000 ms so the sound plays at the
        // raised volume.
        if (PreferenceSettings(applicationContext).isVolumeOverride) {
            Handler(Looper.getMainLooper()).postDelayed({ setSoundBack() }, 5000)
        }
        if (PreferenceSettings(applicationContext).trackerSettings != null) {
            // Starting only when not already running avoids restarting the tracker on every
            // message; on O and later the start must be a foreground service start.
            if (!isMyServiceRunning(applicationContext, LocationFetcher::class.java)) {
                val intent = LocationFetcher.getStartIntent(applicationContext, PreferenceSettings(applicationContext).trackerSettings!!)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            }
        }
        super.onMessageReceived(remoteMessage)
    }

    private fun serviceNotification(title: String, text: String, url: String?, sound: String?): Notification {
        val bm = BitmapFactory.decodeResource(this.resources,
                R.mipmap.ic_launcher )
        // Kotlin concatenation appends the sound value, or "null" when absent, so for example
        // "lowAlarm" and a message without sound end up on two different channels.
        val id = getString(R.string.remote_notification_channel_id) + sound
        val resultIntent = Intent(this, MainActivity::class.java)
        url?.let { resultIntent.putExtra("url", it) }
        val resultPendingIntent: PendingIntent
        val stackBuilder = TaskStackBuilder.create(baseContext)
        stackBuilder.addNextIntent(resultIntent)
        // The request code is the current time in milliseconds truncated to Int, so notifications
        // made at different moments normally keep separate PendingIntents with their own url
        // extras.
        resultPendingIntent = stackBuilder.getPendingIntent((Date().time).toInt(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel does not change its sound, which is why the channel
            // id carries the sound value.
            createNotificationChannel(baseContext, id, id, sound)
            Notification.Builder(this, id)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setLargeIcon(bm)
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setSound(getSoundUri(baseContext, sound))
                    .setContentIntent(resultPendingIntent)
                    .build()
        } else {
            // Before O there are no channels, so priority, sound and vibration are set on each
            // notification; the pattern alternates wait and vibrate durations in milliseconds.
            val builder = NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setLargeIcon(bm)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSound(getSoundUri(baseContext, sound))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setVibrate(longArrayOf(100, 100, 200, 200, 300, 300, 400, 400, 500, 500))
            builder.setSmallIcon(R.drawable.ic_stat_name)
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            builder.setContentIntent(resultPendingIntent)
            builder.build()
        }
    }

    @Suppress("DEPRECATION")
    private fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // On newer Android this deprecated call returns only the caller's own services, which
        // still covers LocationFetcher because it belongs to this app.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    @Suppress("unused")
    private fun playAlarm() {
        val mp = MediaPlayer.create(this, R.raw.alarm)
        mp.setAudioAttributes(
                AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .build())
        mp.start()
    }

    @Suppress("DEPRECATION")
    private fun setSoundToMax() {
        try {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // A message that comes while the sound is still raised keeps the settings saved before.
            if (isVolumeSaved) return
            // The ringer mode is saved before being forced to normal so setSoundBack can return
            // it.
            ringMode = audioManager.ringerMode
            // Leaving Do Not Disturb may throw SecurityException without notification policy
            // access. The volume is then neither saved nor raised, nor restored.
            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
            volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
            isVolumeSaved = true
            // Flag 0 changes the volume without showing volume UI or playing a feedback sound.
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0)
        } catch (e: SecurityException) {
            // no dnd permission
        }
    }

    @Suppress("DEPRECATION")
    private fun setSoundBack() {
        try {
            val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.ringerMode = ringMode
            if (isVolumeSaved) audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0)
            // Clearing the flag lets the next message save the user's current settings again.
            isVolumeSaved = false
        } catch (e: SecurityException) {
            // no dnd permission
        }
    }

    companion object {

        private fun getSoundUri(context: Context, sound: String?): Uri {
            var res = R.raw.alarm
            if (sound == "lowAlarm") {
                res = R.raw.low_alarm
            }
            return Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(context.resources.getResourcePackageName(res))
                    .appendPath(context.resources.getResourceTypeName(res))
                    .appendPath(context.resources.getResourceEntryName(res))
                    .build()
        }

        /**
         * Creates or updates a high-importance channel with the given sound, vibration and Do Not
         * Disturb bypass; the visible name is replaced by the string resource, so channelName only
         * serves until that line.
         */
        @Suppress("DEPRECATION")
        @RequiresApi(Build.VERSION_CODES.O)
        fun createNotificationChannel(baseContext: Context, channelId: String, channelName: String, sound: String?) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            val att = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            notificationChannel.setSound(getSoundUri(baseContext, sound), att)
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(100, 100, 200, 200, 300, 300, 400, 400, 500, 500)
            notificationChannel.setBypassDnd(true)
            notificationChannel.name = baseContext.getString(R.string.remote_notification_channel_name)
            notificationChannel.setShowBadge(false)
            val notificationManager = baseContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }
}
