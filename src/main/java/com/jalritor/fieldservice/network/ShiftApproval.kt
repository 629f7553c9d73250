/*
 * Holds one technician's shift extension, including time range, reason, approver and revocation
 * time; those last three may be null.
 */
package com.jalritor.fieldservice.network

data class ShiftApproval(
    val id: String,
    val technicianId: String,
    val technicianName: String,
    val startsAt: String,
    val endsAt: String,
    val reason: String?,
    val approvedByName: String?,
    val revokedAt: String?,
)
