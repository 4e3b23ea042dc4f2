/*
 * Creates the four notification channels, all sharing one bundled sound, and maps logical channel
 * names to channel ids and priorities. ensure creates a channel only when it does not yet exist,
 * so changing a name, importance or sound here does not alter a channel already on the device.
 */
package com.melnemex.app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat

object ZunoNotificationChannels {
    const val GENERAL = "ZUNO_GENERAL"
    const val REWARDS = "ZUNO_REWARDS"
    const val CLUB = "ZUNO_CLUB"
    const val STORE = "ZUNO_STORE"

    fun ensure(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The sound is addressed as the raw resource inside this app's own package.
        val sound = Uri.parse("android.resource://${context.packageName}/raw/zuno_signature_v1")
        val attributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        listOf(
            Triple(REWARDS, "Recompensas ZUNO", "Avisos de Zumi Coins y recompensas"),
            Triple(STORE, "Pedidos ZUNO", "Pedidos y pagos de ZUNO Store"),
            Triple(CLUB, "Miembros ZUNO", "Avisos de membresía ZUNO"),
            Triple(GENERAL, "Avisos ZUNO", "Notificaciones generales de ZUNO"),
        ).forEach { (id, name, description) ->
            if (manager.getNotificationChannel(id) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        id,
                        name,
                        if (id == GENERAL) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_HIGH,
                    ).apply {
                        this.description = description
                        setSound(sound, attributes)
                    },
                )
            }
        }
    }

    /**
     * Any name that is not REWARDS, STORE or CLUB falls back to GENERAL, so "PROMO" or an empty
     * string maps to ZUNO_GENERAL.
     */
    fun id(logical: String): String = when (logical) {
        REWARDS -> REWARDS
        STORE -> STORE
        CLUB -> CLUB
        else -> GENERAL
    }

    /**
     * This priority applies on devices without channels and mirrors the channel importance chosen
     * in ensure.
     */
    fun priority(logical: String): Int = if (id(logical) == GENERAL) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH
}
