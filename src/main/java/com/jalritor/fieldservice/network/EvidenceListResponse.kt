/*
 * Wraps a status, a list of ServiceEvidence and an optional next cursor.
 */
package com.jalritor.fieldservice.network

data class EvidenceListResponse(
    val status: String,
    val evidence: List<ServiceEvidence>,
    val next: EvidenceCursor?,
)
