/*
 * Describes one duty alert; every field is a required non-null string.
 */
package com.jalritor.fieldservice.network

data class DutyAlert(
    val id: String,
    val kind: String,
    val startedAt: String,
    val technicianName: String,
    val employeeId: String,
)
