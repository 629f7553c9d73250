/*
 * Keeps one Compose-observable pending location: each offer replaces it, matching returns it only
 * to the same owner and server with a CEO or TEAM_LEAD role, and consume clears it by id.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalritor.fieldservice.network.normalizeServerUrl
import java.util.UUID

// Process-local, in-memory handoff of a single pending client location.

object ClientLocationInbox {
    var pending by mutableStateOf<PendingClientLocation?>(null)
        private set

    fun offer(url: String, owner: String, server: String, now: Long = System.currentTimeMillis()) {
        // Throws IllegalArgumentException when the owner is blank or validMapsUrl gives null.
        require(owner.isNotBlank() && validMapsUrl(url) != null)
        // A fresh random id per offer lets consume tell this offer apart from any older one.
        pending = PendingClientLocation(UUID.randomUUID().toString(), owner, normalizeServerUrl(server), url, now)
    }

    fun matching(owner: String?, server: String?, role: String?, now: Long = System.currentTimeMillis()): PendingClientLocation? {
        val item = pending ?: return null
        if (role !in listOf("CEO", "TEAM_LEAD") || item.owner != owner || server == null || item.server != normalizeServerUrl(server)) return null
        // A negative age also yields null; created at 1000 and checked at 601001 gives 600001, so
        // it yields null.
        val age = now - item.createdAt
        // Only offers at most ten minutes old are handed out
        return item.takeIf { age in 0L..600_000L }
    }

    /**
     * Clearing only when the id still matches means consuming an older offer never drops a newer
     * one.
     */
    fun consume(id: String) { if (pending?.id == id) pending = null }
}
