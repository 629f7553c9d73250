/*
 * Every field is nullable, so callers must null-check status, presence and requests before use.
 */
package com.jalritor.fieldservice.network

data class SitePresenceResponse(
    val status: String?,
    val presence: SitePresence?,
    val requests: List<SiteLeaveEntry>?,
)
