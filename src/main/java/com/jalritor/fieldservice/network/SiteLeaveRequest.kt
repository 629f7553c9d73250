/*
 * Immutable value of three required, non-null strings: requestId, visitId and reason.
 */
package com.jalritor.fieldservice.network

data class SiteLeaveRequest(
    val requestId: String,
    val visitId: String,
    val reason: String,
)
