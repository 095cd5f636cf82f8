/*
 * Provides a settings screen that copies stored preference values into data-bound form fields when
 * it is created, and writes the edited fields back when the OK handler runs. Every read builds a
 * new PreferenceSettings from this activity. The save path uses one instance, calling edit()
 * before the property setters and save() after them. After saving, the location tracking service
 * is stopped and, when the stored tracker settings are non-null, started again with them. Cancel
 * and the action bar's up arrow close the screen without writing anything.
 */
package com.bravotix.nmp3000quicktracker.settings

import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.bravotix.nmp3000quicktracker.R
import com.bravotix.nmp3000quicktracker.databinding.ActivitySettingsBinding
import com.bravotix.nmp3000quicktracker.tracking.LocationFetcher

class SettingsActivity : AppCompatActivity() {

    /**
     * Nullable, so every access below goes through safe calls; it is assigned once in onCreate.
     */
    private var binding: ActivitySettingsBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // The binding comes from DataBindingUtil inflating the layout again as the content view,
        // and all fields below are filled and read through it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings)
        binding?.txtIp?.setText(PreferenceSettings(this).ip)
        binding?.txtPort?.setText(PreferenceSettings(this).port.toString())
        binding?.txtTrackerId?.setText(PreferenceSettings(this).trackerId)
        // The checked radio button and the visibility of the custom-id details both follow
        // isTrackerIdImei, so the first screen matches what the listener below would show for that
        // choice.
        binding?.radioTrackerIdGroup?.check(if (PreferenceSettings(this).isTrackerIdImei) R.id.radio_imei_number else R.id.radio_custom)
        binding?.radioCustomDetails?.visibility = if (PreferenceSettings(this).isTrackerIdImei) View.GONE else View.VISIBLE
        // The custom-id details are visible only while the custom button is checked; any other id,
        // including a cleared group, hides them.
        binding?.radioTrackerIdGroup?.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.radio_imei_number -> {
                    binding?.radioCustomDetails?.visibility = View.GONE
                }
                R.id.radio_custom -> {
                    binding?.radioCustomDetails?.visibility = View.VISIBLE
                }
                else -> {
                    binding?.radioCustomDetails?.visibility = View.GONE
                }
            }
        }

        binding?.txtTrackerBufferLength?.setText(PreferenceSettings(this).trackerBufferLength.toString())
        binding?.txtVersion?.setText("1.72")
        binding?.swEnableNotifications?.isChecked = PreferenceSettings(this).isNotificationEnabled
        binding?.swEnableTracking?.isChecked = PreferenceSettings(this).isTrackingEnabled

        binding?.txtTerminalUrl1?.setText(PreferenceSettings(this).terminalUrl1)
        binding?.swEnableTerminalBrowser1?.isChecked = PreferenceSettings(this).isTerminalBrowser1Enabled
        binding?.swEnableStatusHead1?.isChecked = PreferenceSettings(this).isStatusHead1Enabled
        binding?.txtTerminalLabel1?.setText(PreferenceSettings(this).terminalLabel1)

        binding?.txtTerminalUrl2?.setText(PreferenceSettings(this).terminalUrl2)
        binding?.swEnableTerminalBrowser2?.isChecked = PreferenceSettings(this).isTerminalBrowser2Enabled
        binding?.swEnableStatusHead2?.isChecked = PreferenceSettings(this).isStatusHead2Enabled
        binding?.txtTerminalLabel2?.setText(PreferenceSettings(this).terminalLabel2)

        binding?.txtTerminalUrl3?.setText(PreferenceSettings(this).terminalUrl3)
        binding?.swEnableTerminalBrowser3?.isChecked = PreferenceSettings(this).isTerminalBrowser3Enabled
        binding?.swEnableStatusHead3?.isChecked = PreferenceSettings(this).isStatusHead3Enabled
        binding?.txtTerminalLabel3?.setText(PreferenceSettings(this).terminalLabel3)

        binding?.swEnableVolumeOverride?.isChecked = PreferenceSettings(this).isVolumeOverride
        binding?.swTrackingTabEnabled?.isChecked = PreferenceSettings(this).isTrackingTabEnabled
        binding?.swAreSettingsLocked?.isChecked = PreferenceSettings(this).areSettingsLocked
        binding?.swAndroidGarmin?.isChecked = PreferenceSettings(this).isGarmin
        binding?.swGpio?.isChecked = PreferenceSettings(this).isGPIO
        binding?.swGpioNoFix?.isChecked = PreferenceSettings(this).isGPIONoFix

        val actionBar = supportActionBar
        // The up arrow enabled here is handled in onOptionsItemSelected.
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = this.getString(R.string.btn_settings)
        actionBar?.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up acts like back, so no edits are saved on this path.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun onOkClick(view: View) {
        val pref = PreferenceSettings(this)
        pref.edit()
        pref.ip = "${binding?.txtIp?.text}"
        // A port that doesn't parse as an Int, such as "80a" or an empty field, throws
        // NumberFormatException. That exception is swallowed and the port setter is skipped, so
        // the remaining fields still save.
        try {
            pref.port = "${binding?.txtPort?.text}".toInt()
        } catch (err: Exception) {}
        pref.trackerId = "${binding?.txtTrackerId?.text}"
        // If the binding is null, the comparison is null == id, which is false, so a custom
        // tracker id is stored.
        pref.isTrackerIdImei = binding?.radioTrackerIdGroup?.checkedRadioButtonId == R.id.radio_imei_number
        // This and every switch below fall back to true when the binding or view is null.
        pref.isNotificationEnabled = binding?.swEnableNotifications?.isChecked ?: true
        pref.isTrackingEnabled = binding?.swEnableTracking?.isChecked ?: true
        try {
            // Parsed like the port: non-numeric text skips this setter without stopping the save.
            pref.trackerBufferLength = "${binding?.txtTrackerBufferLength?.text}".toInt()
        } catch (err: Exception) {}
        pref.isTerminalBrowser1Enabled = binding?.swEnableTerminalBrowser1?.isChecked ?: true
        pref.terminalUrl1 = "${binding?.txtTerminalUrl1?.text}"
        pref.isStatusHead1Enabled = binding?.swEnableStatusHead1?.isChecked ?: true
        pref.terminalLabel1 = "${binding?.txtTerminalLabel1?.text}"

        pref.isTerminalBrowser2Enabled = binding?.swEnableTerminalBrowser2?.isChecked ?: true
        pref.terminalUrl2 = "${binding?.txtTerminalUrl2?.text}"
        pref.isStatusHead2Enabled = binding?.swEnableStatusHead2?.isChecked ?: true
        pref.terminalLabel2 = "${binding?.txtTerminalLabel2?.text}"

        pref.isTerminalBrowser3Enabled = binding?.swEnableTerminalBrowser3?.isChecked ?: true
        pref.terminalUrl3 = "${binding?.txtTerminalUrl3?.text}"
        pref.isStatusHead3Enabled = binding?.swEnableStatusHead3?.isChecked ?: true
        pref.terminalLabel3 = "${binding?.txtTerminalLabel3?.text}"

        pref.isVolumeOverride = binding?.swEnableVolumeOverride?.isChecked ?: true
        pref.isTrackingTabEnabled = binding?.swTrackingTabEnabled?.isChecked ?: true
        pref.areSettingsLocked = binding?.swAreSettingsLocked?.isChecked ?: true
        pref.isGarmin = binding?.swAndroidGarmin?.isChecked ?: true
        pref.isGPIO = binding?.swGpio?.isChecked ?: true
        pref.isGPIONoFix = binding?.swGpioNoFix?.isChecked ?: true
        // save runs after all setters and before the service restart reads the preferences back.
        pref.save()

        // Restart the location service so it picks up the saved settings
        val trackerSettings = PreferenceSettings(applicationContext)
        // The stop intent is built from a default Settings(). Any exception here is ignored so the
        // restart still proceeds.
        try {
            stopService(LocationFetcher.getStartIntent(applicationContext, Settings()))
        } catch (err: Exception) {}
        // A fresh PreferenceSettings on the application context reads the values just saved, and
        // the service is started only when its trackerSettings is non-null.
        if (trackerSettings.trackerSettings != null) {
            val serviceIntent = LocationFetcher.getStartIntent(applicationContext, trackerSettings)
            // From Android 8.0 (API 26), services started while the app may be in the background
            // must be started with startForegroundService, and older releases use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
        // The screen closes after the save and the service restart.
        finish()
    }

    fun onCancelClick(view: View) {
        // Cancel closes the screen, and no PreferenceSettings setter is called.
        finish()
    }
}
