/*
 * Holds motor and siren flags with a time; either flag may be null.
 */
package com.bravotix.nmp3000quicktracker.tracking

class MotorSiren(
        var time: Long,
        var motor: Boolean?,
        var siren: Boolean?
)
