/*
 * Data record linking a user, server, job, item and request to a kind and assignment version.
 */
package com.jalritor.fieldservice.ui.jobs

import com.jalritor.fieldservice.network.RequirementRequest

/**
 * response and sha256 default to null, so the seven other fields are enough to build an instance.
 */
data class RequirementAttempt(
    val userId: String,
    val server: String,
    val jobId: String,
    val itemId: String,
    val requestId: String,
    val kind: String,
    val assignmentVersion: Int,
    val response: RequirementRequest? = null,
    val sha256: String? = null,
)
