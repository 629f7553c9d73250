/*
 * Carries a review decision together with its reason, both as required non-null strings.
 */
package com.jalritor.fieldservice.network

data class AttendanceReviewRequest(val decision: String, val reason: String)
