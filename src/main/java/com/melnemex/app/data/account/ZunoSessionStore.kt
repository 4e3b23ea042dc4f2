package com.melnemex.app.data.account

import android.content.Context
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * The app's single stored session, AES-GCM encrypted in app-private preferences. The key lives in
 * the Android Keystore; a host without one (a JVM test host) gets a key that lives as long as the
 * process, as its preferences do.
 * Every method locks this object, so the "IfCurrent" operations are atomic compare-and-set steps.
 */
object ZunoSessionStore {
    private const val PREFERENCES_NAME = "zuno_session"
    private const val CIPHERTEXT = "ciphertext"
    private const val IV = "iv"
    private const val KEY_ALIAS = "zuno_session_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    @Volatile
    private var key: SecretKey? = null

    @Synchronized
    fun loadSession(context: Context): ZunoStoredSession? {
        val preferences = preferences(context)
        val ciphertext = preferences.getString(CIPHERTEXT, null) ?: return null
        val iv = preferences.getString(IV, null) ?: return null
        // An entry that no longer decrypts or parses counts as signed out.
        return runCatching {
            val json = JSONObject(decryptMetadata(ciphertext, iv))
            ZunoStoredSession(
                userId = json.getString("userId"),
                sessionId = json.getString("sessionId"),
                deviceId = json.getString("deviceId"),
                accessToken = json.getString("accessToken"),
                refreshToken = json.getString("refreshToken"),
                accessExpiresAt = json.optLong("accessExpiresAt"),
                refreshExpiresAt = json.optLong("refreshExpiresAt"),
            )
        }.getOrNull()
    }

    @Synchronized
    fun saveSession(
        context: Context,
        userId: String,
        sessionId: String,
        deviceId: String,
        accessToken: String,
        refreshToken: String,
        accessExpiresInSeconds: Int,
        refreshExpiresInSeconds: Int,
    ) {
        val now = System.currentTimeMillis()
        write(
            context,
            ZunoStoredSession(
                userId = userId,
                sessionId = sessionId,
                deviceId = deviceId,
                accessToken = accessToken,
                refreshToken = refreshToken,
                accessExpiresAt = now + accessExpiresInSeconds * 1_000L,
                refreshExpiresAt = now + refreshExpiresInSeconds * 1_000L,
            ),
        )
    }

    /**
     * Stores the new tokens only while the stored session still equals expectedSession; false
     * means another sign-in or refresh replaced it, and that one stays.
     */
    @Synchronized
    fun saveSessionIfCurrent(
        context: Context,
        expectedSession: ZunoStoredSession,
        accessToken: String,
        refreshToken: String,
        accessExpiresInSeconds: Int,
        refreshExpiresInSeconds: Int,
    ): Boolean {
        if (loadSession(context) != expectedSession) return false
        saveSession(
            context,
            expectedSession.userId,
            expectedSession.sessionId,
            expectedSession.deviceId,
            accessToken,
            refreshToken,
            accessExpiresInSeconds,
            refreshExpiresInSeconds,
        )
        return true
    }

    @Synchronized
    fun clearSession(context: Context) {
        preferences(context).edit().remove(CIPHERTEXT).remove(IV).commit()
    }

    @Synchronized
    fun clearSessionIfCurrent(context: Context, expectedSession: ZunoStoredSession): Boolean {
        if (loadSession(context) != expectedSession) return false
        clearSession(context)
        return true
    }

    /**
     * Encrypts other private metadata with the session key: (ciphertext, iv), both Base64.
     */
    fun encryptMetadata(plainText: String): Pair<String, String> {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ciphertext = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return encode(ciphertext) to encode(cipher.iv)
    }

    fun decryptMetadata(ciphertext: String, iv: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, decode(iv)))
        return String(cipher.doFinal(decode(ciphertext)), Charsets.UTF_8)
    }

    private fun write(context: Context, session: ZunoStoredSession) {
        val json = JSONObject()
            .put("userId", session.userId)
            .put("sessionId", session.sessionId)
            .put("deviceId", session.deviceId)
            .put("accessToken", session.accessToken)
            .put("refreshToken", session.refreshToken)
            .put("accessExpiresAt", session.accessExpiresAt)
            .put("refreshExpiresAt", session.refreshExpiresAt)
        val (ciphertext, iv) = encryptMetadata(json.toString())
        preferences(context).edit().putString(CIPHERTEXT, ciphertext).putString(IV, iv).commit()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    private fun secretKey(): SecretKey {
        key?.let { return it }
        val loaded = runCatching { keystoreKey() }.getOrNull()
            ?: KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        key = loaded
        return loaded
    }

    private fun keystoreKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        generator.init(
            android.security.keystore.KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or android.security.keystore.KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(text: String) = Base64.decode(text, Base64.NO_WRAP)
}
