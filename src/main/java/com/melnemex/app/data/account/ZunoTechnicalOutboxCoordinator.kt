package com.melnemex.app.data.account

import kotlinx.coroutines.sync.Mutex

/**
 * Serializes queue processing and file mutations within this process.
 */
object ZunoTechnicalOutboxCoordinator {
    /**
     * Mutexes are for suspending queue runs. The plain locks guard blocking file access.
     */
    val reportMutex = Mutex()
    val incidentMutex = Mutex()
    val reportFilesLock = Any()
    val incidentFilesLock = Any()
}
