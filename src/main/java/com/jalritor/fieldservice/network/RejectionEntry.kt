/*
 * Records who rejected, by name and employee id, with the reason and creation time.
 */
package com.jalritor.fieldservice.network

data class RejectionEntry(
    val technicianName: String,
    val employeeId: String,
    val reason: String,
    val createdAt: String
)
