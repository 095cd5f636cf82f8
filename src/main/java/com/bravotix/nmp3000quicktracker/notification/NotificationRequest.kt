/*
 * Identifies a terminal and device for a notification request; only action can change after
 * construction.
 */
package com.bravotix.nmp3000quicktracker.notification

data class NotificationRequest(
        val terminalId: String,
        val firebaseId: String,
        val token: String,
        var action: String,
        val useBackgroundService: Boolean
)
