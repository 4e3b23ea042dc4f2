/*
 * Pairs an action type with an optional value; the default has neither.
 */
package com.melnemex.app.data.remote

data class ZunoAction(
    val type: ZunoActionType = ZunoActionType.NONE,
    val value: String? = null
)
