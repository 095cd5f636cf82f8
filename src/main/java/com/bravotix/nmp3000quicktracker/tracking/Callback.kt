package com.bravotix.nmp3000quicktracker.tracking

/**
 * Invoked on the GPIO polling thread, not the main thread, so implementations must not touch UI
 * directly.
 */
interface Callback {
    fun onCallback()
}
// We add background thread that checks gpio 20 and gpio 21 and if something changed, call callback.
// To not make it messed up we add timeout settings for it. If timeout is passed, call it again.
