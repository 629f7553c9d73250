/*
 * Holds one technician's attendance record: who they are, when their first site started, and which
 * job it was.
 */
package com.jalritor.fieldservice.network

data class AttendanceEntry(
    val employeeId: String,
    val technicianName: String,
    val firstSiteStartedAt: String,
    val jobNumber: String
)
