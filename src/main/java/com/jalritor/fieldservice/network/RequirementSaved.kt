/*
 * Holds the fields of a saved-requirement reply, each one nullable, including optional evidence
 * and response.
 */
package com.jalritor.fieldservice.network

data class RequirementSaved(
    val status: String?,
    val kind: String?,
    val requestId: String?,
    val jobId: String?,
    val itemId: String?,
    val evidence: ServiceEvidence?,
    val response: RequirementResponse?
)
