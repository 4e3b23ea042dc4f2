/*
 * Binds document contexts to one owner. The first non-blank owner to call acceptContext claims the
 * binding, and only that owner can later replace the epoch. Nothing here clears the owner. accepts
 * demands an exact match of both epoch and owner.
 */
package com.melnemex.app.engine

internal class MelneMexDocumentContextPolicy {
    private var activeEpoch: String? = null
    private var activeOwner: String? = null

    fun getActiveEpoch(): String? = activeEpoch
    fun getActiveOwner(): String? = activeOwner

    @Synchronized
    fun acceptContext(epoch: String, owner: String): Boolean {
        if (epoch.isBlank() || owner.isBlank()) return false
        val currentOwner = activeOwner
        return if (currentOwner == null || currentOwner == owner) {
            activeOwner = owner
            activeEpoch = epoch
            true
        } else {
            false
        }
    }

    @Synchronized
    fun accepts(epoch: String, owner: String): Boolean =
        epoch.isNotBlank() && owner.isNotBlank() && epoch == activeEpoch && owner == activeOwner
}
