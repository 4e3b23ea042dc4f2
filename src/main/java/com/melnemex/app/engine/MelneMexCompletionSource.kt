/*
 * Names where a completion signal came from.
 */
package com.melnemex.app.engine

enum class MelneMexCompletionSource {
    CALLBACK,
    STOP,
    DEACTIVATED,
    WATCHDOG
}
