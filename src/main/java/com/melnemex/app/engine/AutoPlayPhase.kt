/*
 * Names six autoplay states; AutoPlaySnapshot uses IDLE as its default phase.
 */
package com.melnemex.app.engine

internal enum class AutoPlayPhase {
    IDLE,
    PENDING,
    SENT,
    RECONCILIATION_SENT,
    CONFIRMED,
    CANCELLED,
}
