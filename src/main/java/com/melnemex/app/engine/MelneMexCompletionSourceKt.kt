/*
 * Marks STOP and DEACTIVATED as needing terminal evidence, unlike CALLBACK and WATCHDOG.
 */
@file:JvmName("MelneMexCompletionSourceKt")

package com.melnemex.app.engine

internal fun MelneMexCompletionSource.requiresTerminalEvidence(): Boolean =
    this == MelneMexCompletionSource.STOP ||
        this == MelneMexCompletionSource.DEACTIVATED
