/*
 * lastReceivedAt and endedAt may be null, while the other three fields are always set.
 */
package com.jalritor.fieldservice.network

data class SitePresence(
    val visitId: String,
    val state: String,
    val lastReceivedAt: String?,
    val endedAt: String?,
    val leaveApproved: Boolean,
)
