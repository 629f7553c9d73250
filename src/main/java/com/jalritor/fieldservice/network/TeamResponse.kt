/*
 * Pairs a status with a list of team members; either may be null.
 */
package com.jalritor.fieldservice.network

data class TeamResponse(
    val status: String?,
    val team: List<TeamMember>?
)
