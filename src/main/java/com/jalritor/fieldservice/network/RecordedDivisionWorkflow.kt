/*
 * Names a division and its workflow revision, with recorded approval steps in list order.
 */
package com.jalritor.fieldservice.network

data class RecordedDivisionWorkflow(
    val divisionId: String,
    val divisionName: String,
    val revision: Int,
    val steps: List<RecordedApprovalStep>
)
