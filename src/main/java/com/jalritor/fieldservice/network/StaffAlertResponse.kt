/*
 * Carries events and active assignments as StaffAlertEvent lists, plus hasMore and a nullable
 * nextCursor.
 */
package com.jalritor.fieldservice.network

data class StaffAlertResponse(
    val status: String,
    val ownerId: String,
    val role: String,
    val events: List<StaffAlertEvent>,
    val activeAssignments: List<StaffAlertEvent>,
    val hasMore: Boolean,
    val nextCursor: String?,
    val generatedAt: String
)
