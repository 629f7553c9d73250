/*
 * Holds one job escalation; all four string fields are required and non-null.
 */
package com.jalritor.fieldservice.network

data class CustomerWorkEscalation(
    val id: String,
    val jobNumber: String,
    val reason: String,
    val approvalStatus: String,
)
