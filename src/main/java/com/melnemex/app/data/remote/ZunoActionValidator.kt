/*
 * Returns the action unchanged when acceptable, otherwise the empty default ZunoAction(); NONE
 * always yields the default.
 */
package com.melnemex.app.data.remote

object ZunoActionValidator {
    fun sanitize(action: ZunoAction): ZunoAction {
        return when (action.type) {
            ZunoActionType.NONE -> ZunoAction()
            ZunoActionType.EXTERNAL_HTTPS ->
                if (action.value?.let(::isSafeExternalUrl) == true) action else ZunoAction()
            else -> if (action.value.isNullOrBlank()) ZunoAction() else action
        }
    }

    fun isSafeExternalUrl(value: String): Boolean {
        return value.startsWith("https://", ignoreCase = true)
    }
}
