/*
 * Wraps a list of attendance corrections with its status and a limit that defaults to 200.
 */
package com.jalritor.fieldservice.network

data class AttendanceCorrectionsResponse(
    val status: String,
    val requests: List<AttendanceCorrection>,
    val limit: Int = 200
)
