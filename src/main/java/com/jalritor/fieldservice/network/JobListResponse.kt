/*
 * Both fields are nullable, so callers must handle either being missing.
 */
package com.jalritor.fieldservice.network

data class JobListResponse(
    val status: String?,
    val jobs: List<Job>?,
)
