/*
 * Records one technician visit, with a nullable string timestamp for each stage plus an optional
 * outcome and reason.
 */
package com.jalritor.fieldservice.network

data class JobVisit(
    val id: String,
    val visitNumber: Int,
    val technicianId: String,
    val acceptedAt: String?,
    val onTheWayAt: String?,
    val workStartedAt: String?,
    val endedAt: String?,
    val outcome: String?,
    val reason: String?
)
