/*
 * Carries a status plus category, technician and team-lead lists; only offerings has a null
 * default.
 */
package com.jalritor.fieldservice.network

data class JobOptionsResponse(
    val status: String?,
    val categories: List<String>?,
    val technicians: List<JobTechnician>?,
    val teamLeads: List<JobTechnician>?,
    val offerings: List<OfferingOption>? = null
)
