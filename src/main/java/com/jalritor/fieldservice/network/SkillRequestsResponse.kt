/*
 * Wraps a status and a list of request items; either may be null.
 */
package com.jalritor.fieldservice.network

data class SkillRequestsResponse(
    val status: String?,
    val requests: List<SkillRequestItem>?
)
