/*
 * Makes Settings passable through Intents by writing its eight fields to a Parcel and reading them
 * back in the same order, with each boolean stored as one byte, 1 for true and 0 for false.
 */
package com.bravotix.nmp3000quicktracker.settings

import android.os.Parcel
import android.os.Parcelable

class ParcelableSettings : com.bravotix.nmp3000quicktracker.settings.Settings, Parcelable {

    /**
     * Reads must follow writeToParcel's order exactly, since a reordered or added field shifts
     * every later read.
     */
    constructor(parcel: Parcel) : super() {
        ip = parcel.readString()
        port = parcel.readInt()
        trackerId = parcel.readString()
        isTrackerIdImei = parcel.readByte() == 1.toByte()
        vehicleName = parcel.readString()
        trackerBufferLength = parcel.readInt()
        isGPIO = parcel.readByte() == 1.toByte()
        isGPIONoFix = parcel.readByte() == 1.toByte()
    }

    constructor(settings: com.bravotix.nmp3000quicktracker.settings.Settings) : super(settings)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ip)
        parcel.writeInt(port)
        parcel.writeString(trackerId)
        parcel.writeByte(if (isTrackerIdImei) 1 else 0)
        parcel.writeString(vehicleName)
        parcel.writeInt(trackerBufferLength)
        parcel.writeByte(if (isGPIO) 1 else 0)
        parcel.writeByte(if (isGPIONoFix) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel; newArray returns nulls for
     * the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<ParcelableSettings> {
        override fun createFromParcel(parcel: Parcel): ParcelableSettings {
            return ParcelableSettings(parcel)
        }

        override fun newArray(size: Int): Array<ParcelableSettings?> {
            return arrayOfNulls(size)
        }
    }
}
