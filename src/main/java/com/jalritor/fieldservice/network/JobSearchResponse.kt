/*
 * Carries a status, a list of jobs and nextCursor, all nullable.
 */
package com.jalritor.fieldservice.network

data class JobSearchResponse(
    val status: String?,
    val jobs: List<Job>?,
    val nextCursor: String?
)
