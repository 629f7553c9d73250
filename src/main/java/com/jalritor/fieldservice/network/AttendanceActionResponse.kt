/*
 * Holds the status and optional message returned for an attendance action; id and replayed default
 * to null.
 */
package com.jalritor.fieldservice.network

data class AttendanceActionResponse(
    val status: String,
    val message: String?,
    val id: String? = null,
    val replayed: Boolean? = null
)
