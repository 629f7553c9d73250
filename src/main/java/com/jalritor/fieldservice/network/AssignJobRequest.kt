package com.jalritor.fieldservice.network

// ─── Assignment ─────────────────────────────────────────────────────────────────
data class AssignJobRequest(
    val requestId: String,
    val expectedVersion: Int,
    val mode: String,
    val assigneeId: String?,
    val reason: String,
    val approveTechnicianSiteVisit: Boolean = false
)
