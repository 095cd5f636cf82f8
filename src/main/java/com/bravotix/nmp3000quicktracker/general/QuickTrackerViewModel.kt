/*
 * Holds display state for data-bound views as observable fields, each updated through its own
 * setter. Callbacks registered through the Observable interface go into a PropertyChangeRegistry
 * and hear of changes only when notifyChange or notifyPropertyChanged is called. Each
 * ObservableField notifies its own bindings whenever it is set.
 */
package com.bravotix.nmp3000quicktracker.general

import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.ViewModel
import java.text.SimpleDateFormat
import java.util.Date

class QuickTrackerViewModel : ViewModel(), Observable{

    val lastLocationSent = ObservableField<String>("")
    val vehicleName = ObservableField<String>("")
    val trackerId = ObservableField<String>("")
    val notSent = ObservableField<Boolean>(false)
    val lastSuccessfulSent = ObservableField<String>("")
    val subscriptions = ObservableField<String>("")
    val trackerEnabled = ObservableField<Boolean>(true)
    val notificationEnabled = ObservableField<Boolean>(true)
    /**
     * Starts at -1, which lies outside any zero-based tab index.
     */
    val selectedTab = ObservableField<Int>(-1)

    fun setLastLocationSent(data: String){
        lastLocationSent.set(data)
    }

    private val callbacks: PropertyChangeRegistry = PropertyChangeRegistry()

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback
    ) {
        callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(
        callback: Observable.OnPropertyChangedCallback
    ) {
        callbacks.remove(callback)
    }

    fun notifyChange() {
        // Field id 0 is the data binding convention for "all properties changed".
        callbacks.notifyCallbacks(this,0, null)
    }

    fun notifyPropertyChanged(fieldId: Int) {
        callbacks.notifyCallbacks(this,fieldId, null)
    }

    fun setVehicleName(data: String){
        vehicleName.set(data)
    }

    fun setTrackerId(data: String){
        trackerId.set(data)
    }

    /**
     * A null date clears the text. Otherwise only the 24-hour time of day is kept in the default
     * time zone, so 2:05:09 pm becomes "14:05:09" and the date is dropped.
     */
    fun setLastSuccessfulSent(data: Date?){
        if (data == null)
            lastSuccessfulSent.set("")
        else {
            val formatter = SimpleDateFormat("HH:mm:ss")
            lastSuccessfulSent.set(formatter.format(data))
        }
    }

    fun setNotSent(data: Boolean){
        notSent.set(data)
    }

    fun setSubscriptions(data: String){
        subscriptions.set(data)
    }

    fun setTrackingEnabled(data: Boolean){
        trackerEnabled.set(data)
    }

    fun setNotificationEnabled(data: Boolean){
        notificationEnabled.set(data)
    }

    fun setSelectedTab(index: Int) {
        selectedTab.set(index)
    }
}
