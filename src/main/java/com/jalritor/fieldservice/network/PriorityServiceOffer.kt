/*
 * Describes a priority service offer: id, status, reason and job draft, plus optional current-job,
 * created-job, approval and expiry fields.
 */
package com.jalritor.fieldservice.network

import com.google.gson.annotations.SerializedName

/**
 * SerializedName ties each snake_case JSON key to its camelCase property, so renaming a property
 * keeps the wire format.
 */
data class PriorityServiceOffer(
    val id: String,
    val status: String,
    val reason: String,
    @SerializedName("job_draft")
    val draft: PriorityServiceDraft,
    @SerializedName("current_job_id")
    val currentJobId: String? = null,
    @SerializedName("current_job_number")
    val currentJobNumber: String? = null,
    @SerializedName("current_job_status")
    val currentJobStatus: String? = null,
    @SerializedName("job_id")
    val jobId: String? = null,
    @SerializedName("job_number")
    val jobNumber: String? = null,
    @SerializedName("approval_reason")
    val approvalReason: String? = null,
    @SerializedName("expires_at")
    val expiresAt: String? = null,
)
