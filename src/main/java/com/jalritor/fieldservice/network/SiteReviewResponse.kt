/*
 * Groups leave entries and alerts under a status, and all three fields are nullable.
 */
package com.jalritor.fieldservice.network

data class SiteReviewResponse(
    val status: String?,
    val requests: List<SiteLeaveEntry>?,
    val alerts: List<SiteAlert>?,
)
