/*
 * Bundles a status, completion, update and escalation lists, and SMS readiness; every field may be
 * null.
 */
package com.jalritor.fieldservice.network

data class CustomerManagementResponse(
    val status: String?,
    val completions: List<CustomerWorkCompletion>?,
    val updates: List<CustomerWorkUpdate>?,
    val escalations: List<CustomerWorkEscalation>?,
    val sms: CustomerSmsReadiness?
)
