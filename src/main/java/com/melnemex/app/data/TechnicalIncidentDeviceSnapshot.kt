/*
 * Collects a fixed set of device, memory, locale, network, battery and power-save facts into an
 * immutable snapshot and turns it into a flat JSON string. The companion's capture reads platform
 * services and Build constants once, maps raw platform codes to short lowercase labels, and fills
 * gaps with "unknown" or null. toJson then writes each field under its property name. Nothing is
 * kept between calls, so each capture reflects the device at the moment it runs.
 */
package com.melnemex.app.data

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

data class TechnicalIncidentDeviceSnapshot(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val androidVersion: String,
    val apiLevel: Int?,
    val processAbi: String,
    val artifactAbi: String,
    val geckoVersion: String,
    val ramTotalBytes: Long?,
    val memoryClassMb: Int?,
    val locale: String,
    val timezone: String,
    val connectionType: String,
    val batteryState: String,
    val powerSaveMode: String,
    val foregroundState: String,
) {
    /**
     * A null value is dropped rather than written, because org.json's put with a null value
     * removes the key. Consumers must therefore treat a missing ramTotalBytes or memoryClassMb key
     * as unavailable.
     */
    @Throws(JSONException::class)
    fun toJson(): String = JSONObject()
        .put("manufacturer", manufacturer)
        .put("brand", brand)
        .put("model", model)
        .put("androidVersion", androidVersion)
        .put("apiLevel", apiLevel)
        .put("processAbi", processAbi)
        .put("artifactAbi", artifactAbi)
        .put("geckoVersion", geckoVersion)
        .put("ramTotalBytes", ramTotalBytes)
        .put("memoryClassMb", memoryClassMb)
        .put("locale", locale)
        .put("timezone", timezone)
        .put("connectionType", connectionType)
        .put("batteryState", batteryState)
        .put("powerSaveMode", powerSaveMode)
        .put("foregroundState", foregroundState)
        .toString()

    companion object {
        fun capture(context: Context): TechnicalIncidentDeviceSnapshot {
            val appContext = context.applicationContext
            val activityManager = appContext.getSystemService(ActivityManager::class.java)
            val memoryInfo = ActivityManager.MemoryInfo()
            // If the ActivityManager is unavailable, memoryInfo keeps its default totalMem of 0,
            // and the takeIf below turns that into null.
            activityManager?.getMemoryInfo(memoryInfo)
            val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
            val capabilities = connectivityManager?.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
            // Order matters: a network that reports both Wi-Fi and cellular transports is labelled
            // "wifi". No active network, or no capabilities for it, gives "unknown".
            val connectionType = when {
                capabilities == null -> "unknown"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything, so there is nothing to unregister afterwards.
            val battery = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // A missing intent or a missing status extra (which defaults to -1) falls through to
            // "unknown". BATTERY_STATUS_FULL is reported as "charging".
            val batteryState = when (battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL -> "charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
                else -> "unknown"
            }
            // isPowerSaveMode is stored as the string "true" or "false", or "unknown" when the
            // service is unavailable.
            val powerManager = appContext.getSystemService(PowerManager::class.java)
            // Each Build string is cut to its length cap before the blank check. An empty or
            // whitespace-only MODEL becomes "unknown", while a 150-character one keeps its first
            // 120 characters.
            return TechnicalIncidentDeviceSnapshot(
                manufacturer = Build.MANUFACTURER.orEmpty().take(80).ifBlank { "unknown" },
                brand = Build.BRAND.orEmpty().take(80).ifBlank { "unknown" },
                model = Build.MODEL.orEmpty().take(120).ifBlank { "unknown" },
                androidVersion = Build.VERSION.RELEASE.orEmpty().take(32).ifBlank { "unknown" },
                apiLevel = Build.VERSION.SDK_INT,
                processAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown",
                artifactAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown",
                geckoVersion = "unknown",
                ramTotalBytes = memoryInfo.totalMem.takeIf { it > 0L },
                memoryClassMb = activityManager?.memoryClass,
                locale = Locale.getDefault().toLanguageTag().take(32),
                timezone = TimeZone.getDefault().id.take(64),
                connectionType = connectionType,
                batteryState = batteryState,
                powerSaveMode = powerManager?.isPowerSaveMode?.toString() ?: "unknown",
                foregroundState = "unknown",
            )
        }
    }
}
