/*
 * Holds one person's profile, as carried inside a profile response.
 */
package com.jalritor.fieldservice.network

/**
 * The nullable fields may be absent, skills defaults to an empty list and activeAssignments
 * defaults to null.
 */
data class Profile(
    val id: String,
    val employeeId: String,
    val fullName: String,
    val role: String,
    val mobile: String?,
    val email: String?,
    val availability: String?,
    val dutyStartedAt: String?,
    val dutyEndsAt: String?,
    val locationUpdatedAt: String?,
    val skills: List<String> = emptyList(),
    val activeAssignments: Int? = null
)
