/*
 * Requests a job status change, carrying the expected current status and assignment version along
 * with the new status and notes.
 */
package com.jalritor.fieldservice.network

data class JobProgressRequest(
    val requestId: String,
    val expectedStatus: String,
    val expectedAssignmentVersion: Int,
    val status: String,
    val notes: String,
    val location: StatusLocation? = null,
    val postponedUntil: String? = null,
    val etaAt: String? = null
)
