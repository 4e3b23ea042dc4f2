/*
 * Turns incoming push data messages into system notifications that open MainActivity, and
 * registers refreshed push tokens on an IO coroutine. A message is dropped when its soundKey is
 * not the default, when a private type fails the recipient check, or when notification permission
 * is missing on Android 13 and later. The channels are created before posting. One string id
 * supplies both the PendingIntent request code and the notification id, through its hashCode, so a
 * later message with the same id replaces the earlier notification and its intent extras.
 */
package com.melnemex.app.notifications

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melnemex.app.MainActivity
import com.melnemex.app.R
import com.melnemex.app.data.ZunoPushTokenSync
import com.melnemex.app.data.account.ZunoNotificationPreferenceStore
import com.melnemex.app.data.account.ZunoSessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Only ZUMI_REWARD, BIRTHDAY_REWARD and GENERAL are gated, and every other type returns true. For
 * example, GENERAL for current user "u1" and recipient "u2" is false, while STORE is always true.
 */
fun shouldDeliverReceiveNews(
    type: String,
    currentUserId: String?,
    recipientUserId: String?,
    enabled: Boolean,
): Boolean {
    val privateType = type == "ZUMI_REWARD" || type == "BIRTHDAY_REWARD" || type == "GENERAL"
    // A null or blank current user fails every gated type, even if the recipient id is also null.
    return !privateType || (!currentUserId.isNullOrBlank() && currentUserId == recipientUserId && enabled)
}

class ZunoFirebaseMessagingService : FirebaseMessagingService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        scope.launch { ZunoPushTokenSync.registerToken(this@ZunoFirebaseMessagingService, token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val channel = data["channel"] ?: ZunoNotificationChannels.GENERAL
        val type = data["type"] ?: "GENERAL"
        // A missing soundKey counts as ZUNO_DEFAULT, and any other value ends the method without a
        // notification.
        if ((data["soundKey"] ?: "ZUNO_DEFAULT") != "ZUNO_DEFAULT") return
        if (ZunoNotificationPreferenceStore.shouldShow(type, channel)) {
            val session = ZunoSessionStore.loadSession(this)
            if (!shouldDeliverReceiveNews(
                    type = type,
                    currentUserId = session?.userId,
                    recipientUserId = data["recipientUserId"],
                    enabled = session?.let { ZunoNotificationPreferenceStore.isRewardsAndNewsEnabled(this, it.userId) } == true,
                )
            ) return
        }
        ZunoNotificationChannels.ensure(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // The id comes from notificationId, then reference, then the hash of the whole data map.
        val id = data["notificationId"] ?: data["reference"] ?: data.hashCode().toString()
        // FLAG_UPDATE_CURRENT overwrites the extras of a matching pending intent, and SINGLE_TOP
        // with CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one.
        val pendingIntent = PendingIntent.getActivity(this, id.hashCode(), Intent(this, MainActivity::class.java).apply { putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_ID, id); putExtra(MainActivity.EXTRA_PUSH_ACTION, data["actionKey"] ?: ""); addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP) }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(this, ZunoNotificationChannels.id(channel))
            .setSmallIcon(R.drawable.ic_zuno_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.zuno_official_icon))
            .setContentTitle(data["title"].orEmpty())
            .setContentText(data["body"] ?: "Tienes una novedad en ZUNO")
            .setStyle(NotificationCompat.BigTextStyle().bigText(data["body"].orEmpty()))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(ZunoNotificationChannels.priority(channel))
            .setCategory(if (type == "GENERAL") NotificationCompat.CATEGORY_STATUS else NotificationCompat.CATEGORY_MESSAGE)
        NotificationManagerCompat.from(this).notify(id.hashCode(), builder.build())
    }
}
