/*
 * Bundles the work date, requested start time and reason sent as a correction request.
 */
package com.jalritor.fieldservice.network

data class AttendanceCorrectionRequest(
    val requestId: String,
    val workDate: String,
    val requestedStartedAt: String,
    val reason: String
)
