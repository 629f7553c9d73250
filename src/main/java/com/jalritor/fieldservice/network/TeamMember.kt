/*
 * Describes one team member; only dutyEndsAt and locationUpdatedAt may be null.
 */
package com.jalritor.fieldservice.network

data class TeamMember(
    val id: String,
    val fullName: String,
    val employeeId: String,
    val availability: String,
    val dutyEndsAt: String?,
    val locationUpdatedAt: String?
)
