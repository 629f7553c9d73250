/*
 * Bundles a job with its service requirements, an optional configuration and an optional recorded
 * workflow.
 */
package com.jalritor.fieldservice.network

data class JobRequirementsResponse(
    val status: String,
    val job: RequirementJob,
    val configuration: RequirementConfiguration?,
    val items: List<ServiceRequirement>,
    val workflow: RecordedDivisionWorkflow? = null
)
