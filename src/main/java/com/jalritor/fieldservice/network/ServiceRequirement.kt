/*
 * Holds one service requirement from the network, with its rules, an optional response and an
 * optional approval.
 */
package com.jalritor.fieldservice.network

/**
 * Approval defaults to null, so callers may leave it out.
 */
data class ServiceRequirement(
    val id: String,
    val label: String,
    val instructions: String,
    val category: String,
    val type: String,
    val stage: String,
    val performer: String,
    val scope: String,
    val required: Boolean,
    val allowNotApplicable: Boolean,
    val response: RequirementResponse?,
    val current: Boolean,
    val canRespond: Boolean,
    val approval: RequirementApproval? = null,
)
