/*
 * Notification display data such as title, body, icon, sound and channel; every field is nullable,
 * so any part may be absent.
 */
package com.bravotix.nmp3000quicktracker.notification

data class AndroidNotification(
    val title: String?,
    val body: String?,
    val icon: String?,
    val color: String?,
    val sound: String?,
    val tag: String?,
    val click_action: String?,
    val body_loc_key: String?,
    val title_loc_key: String?,
    val channel_id: String?
)
