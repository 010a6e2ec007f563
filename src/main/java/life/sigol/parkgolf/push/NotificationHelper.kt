/*
 * Builds and posts a high-importance notification that, when tapped, brings MainActivity forward
 * with an optional target URL attached as an intent extra. show first makes sure the channel
 * exists, then wraps the launch intent in an immutable PendingIntent keyed by the notification id,
 * builds the notification and posts it. The channel id comes from a string resource, and
 * ensureChannels and the builder both read it through channelId, so they always agree.
 */
package life.sigol.parkgolf.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import life.sigol.parkgolf.MainActivity
import life.sigol.parkgolf.R

object NotificationHelper {

    /**
     * Extra key under which show stores the target URL, and only when it is not null or blank.
     */
    const val EXTRA_TARGET_URL = "life.sigol.parkgolf.extra.TARGET_URL"

    fun channelId(context: Context): String = context.getString(R.string.push_channel_id)

    fun ensureChannels(context: Context) {
        // If the service is unavailable, no channel is created and the method returns quietly.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val id = channelId(context)
        // An existing channel is left untouched, so later edits to the name, description or
        // importance below never reach devices that already created it.
        if (manager.getNotificationChannel(id) != null) return
        val channel = NotificationChannel(
            id,
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.push_channel_desc)
            enableVibration(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * The default id keeps only the low 32 bits of the current time, so two calls in the same
     * millisecond share an id and the second replaces the first.
     */
    fun show(
        context: Context,
        title: String?,
        body: String?,
        targetUrl: String?,
        notificationId: Int = System.currentTimeMillis().toInt(),
    ) {
        // Called on every show so posting works even if no earlier code created the channel; after
        // the first call it returns early.
        ensureChannels(context)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is reused and receives the
            // intent instead of a new instance being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!targetUrl.isNullOrBlank()) {
                putExtra(EXTRA_TARGET_URL, targetUrl)
            }
        }
        // The notification id doubles as the request code, so each notification keeps its own
        // extras; reusing an id overwrites them because of FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // A missing title falls back to the app name and a missing body becomes an empty string;
        // BigTextStyle lets a long body expand.
        val notification = NotificationCompat.Builder(context, channelId(context))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(context.getColor(R.color.brand_primary))
            .setContentTitle(title ?: context.getString(R.string.app_name))
            .setContentText(body ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(body ?: ""))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = NotificationManagerCompat.from(context)
        try {
            @Suppress("MissingPermission")
            manager.notify(notificationId, notification)
        } catch (_: SecurityException) {
            // Notification permission not granted; the notification is dropped.
        }
    }
}
