/*
 * Holds nullable duty fields; only dutyPolicy and availability default to null when omitted.
 */
package com.jalritor.fieldservice.network

data class DutyResponse(
    val status: String?,
    val message: String?,
    val dutyStartedAt: String?,
    val dutyEndsAt: String?,
    val dutyPolicy: String? = null,
    val availability: String? = null,
)
