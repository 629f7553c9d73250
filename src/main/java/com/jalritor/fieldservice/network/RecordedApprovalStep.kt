package com.jalritor.fieldservice.network

/**
 * One step of a division's recorded approval order, shown as "order. label".
 */
data class RecordedApprovalStep(
    val order: Int,
    val label: String,
)
