/*
 * All fields are nullable, so callers must handle any of them being missing.
 */
package com.jalritor.fieldservice.network

data class LocationUpdateResponse(
    val status: String?,
    val message: String?,
    val recordedAt: String?,
    val dutyEndsAt: String? = null
)
