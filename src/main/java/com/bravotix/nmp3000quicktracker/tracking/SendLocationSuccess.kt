/*
 * Lists the outcomes a location send can report, from Ok through BufferSent.
 */
package com.bravotix.nmp3000quicktracker.tracking

enum class SendLocationSuccess {
    Ok,
    NoFix,
    NoAck,
    WrongTrackerId,
    NoTrackerId,
    NoConnection,
    NotSentYet,
    BufferSent
}
