/*
 * Pairs a terminal URL and names with their request; only vehicleName can be changed.
 */
package com.bravotix.nmp3000quicktracker.notification

data class NotificationSubscription(
        val url: String?,
        val terminalName: String?,
        var vehicleName: String?,
        val notificationRequest: NotificationRequest?
)
