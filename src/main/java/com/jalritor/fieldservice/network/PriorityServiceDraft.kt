/*
 * Proposed job fields carried by a PriorityServiceOffer under the job_draft key.
 */
package com.jalritor.fieldservice.network

data class PriorityServiceDraft(
    val customerName: String,
    val serviceCategory: String,
    val natureOfWork: String,
    val siteAddress: String,
    val priority: String,
)
