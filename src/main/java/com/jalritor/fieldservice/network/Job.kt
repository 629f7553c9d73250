/*
 * Holds one field-service job as an immutable value: its numbering and classification, customer
 * and site location, technician assignment, site-visit approval, status timestamps kept as plain
 * strings, postponement and revisit details, and service mappings.
 */
package com.jalritor.fieldservice.network

/**
 * Constructor callers must give every property before completionNotes except assignmentVersion,
 * which starts at 0. Equality covers every property, so two jobs differing only in visits or
 * assignmentVersion are unequal.
 */
data class Job(
    val id: String,
    val assignmentVersion: Int = 0,
    val jobNumber: String,
    val jobType: String,
    val serviceCategory: String,
    val natureOfWork: String,
    val priority: String,
    val status: String,
    val createdAt: String,
    val customerName: String,
    val customerMobile: String,
    val siteAddress: String,
    val latitude: Double,
    val longitude: Double,
    val technicianId: String?,
    val technicianName: String?,
    val technicianEmployeeId: String?,
    val assignmentMethod: String?,
    val assignmentReason: String?,
    val siteVisitTechnicianApproved: Boolean,
    val siteVisitApprovedBy: String?,
    val siteVisitApprovalReason: String?,
    val completionNotes: String? = null,
    val acceptedAt: String? = null,
    val onTheWayAt: String? = null,
    val workStartedAt: String? = null,
    val completedAt: String? = null,
    val googleMapsUrl: String? = null,
    val visits: List<JobVisit> = emptyList(),
    val postponedUntil: String? = null,
    val postponedReason: String? = null,
    val pendingReason: String? = null,
    val nextRevisitAt: String? = null,
    val revisitReason: String? = null,
    val currentServiceMapping: ServiceMapping? = null,
    val selectedOffering: ServiceMapping? = null,
    val helperEligible: Boolean = false,
)
