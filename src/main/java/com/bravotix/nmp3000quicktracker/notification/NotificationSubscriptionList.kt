/*
 * Wrapper around a mutable list of notification subscriptions.
 */
package com.bravotix.nmp3000quicktracker.notification

data class NotificationSubscriptionList(
        var subscriptions: ArrayList<NotificationSubscription>
)
