/*
 * Holds a status reply; every field except status defaults to null when omitted.
 */
package com.jalritor.fieldservice.network

data class StatusResult(
    val status: String?,
    val message: String? = null,
    val saved: Boolean? = null,
    val setupPath: String? = null,
    val employeeId: String? = null,
    val activeJobsNeedingReview: Int? = null
)
