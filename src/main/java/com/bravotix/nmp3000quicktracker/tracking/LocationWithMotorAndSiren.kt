/*
 * Pairs an optional location fix with an optional motor and siren reading.
 */
package com.bravotix.nmp3000quicktracker.tracking

import android.location.Location

class LocationWithMotorAndSiren(
        var location: Location? = null,
        var motorSiren: MotorSiren? = null
)
