/*
 * Posts one auto-cancelling system notification on a single sync channel, and creates that channel
 * first on platforms that need one.
 */
package com.syradex.e_shago.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * Notifications système de l'application
 */
object NotificationHelper {

    /**
     * Every notification from this helper goes to this one channel.
     */
    private const val CHANNEL_ID = "e_shago_sync"

    fun showSystemNotification(context: Context, notificationId: Int, title: String, message: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O on. Creating a channel with an id that already exists does
        // not add a second one, so doing it on every call is accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Synchronisation", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding another.
        manager.notify(notificationId, notification)
    }
}
