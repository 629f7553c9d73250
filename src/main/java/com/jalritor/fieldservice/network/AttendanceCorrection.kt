package com.jalritor.fieldservice.network

// ─── Attendance corrections ───────────────────────────────────────────────────
data class AttendanceCorrection(
    val id: String,
    val workDate: String,
    val requestedStartedAt: String,
    val reason: String,
    val status: String,
    val employeeId: String,
    val employeeName: String,
    val createdAt: String,
    val reviewerName: String? = null,
    val reviewReason: String? = null,
    val isOwnRequest: Boolean = false,
    val originalFirstSiteStartedAt: String? = null,
    val jobNumber: String? = null
)
