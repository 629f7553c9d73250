/*
 * Describes a new job: customer details, site location, work type and priority, plus optional
 * assignment, site-visit approval and offering data.
 */
package com.jalritor.fieldservice.network

data class CreateJobRequest(
    val requestId: String,
    val customerName: String,
    val customerMobile: String,
    val siteAddress: String,
    val latitude: Double,
    val longitude: Double,
    val jobType: String,
    val serviceCategory: String,
    val natureOfWork: String,
    val priority: String,
    val assignmentMode: String = "AUTOMATIC",
    val technicianId: String? = null,
    val assignmentReason: String? = null,
    val siteVisitTechnicianApproved: Boolean = false,
    val siteVisitTeamLeadId: String? = null,
    val siteVisitApprovalReason: String? = null,
    val googleMapsUrl: String? = null,
    val offering: OfferingChoice? = null
)
