/*
 * Process-wide flag that flushPending claims so that only one flush runs at a time.
 */
package com.melnemex.app.data.repository

import java.util.concurrent.atomic.AtomicBoolean

internal object ZunoTechnicalIncidentSyncState {
    val inFlight = AtomicBoolean(false)
}
