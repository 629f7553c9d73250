/*
 * Asks for an extension of one technician's shift from startsAt to endsAt, with a required reason.
 */
package com.jalritor.fieldservice.network

data class ShiftExtensionRequest(
    val technicianId: String,
    val startsAt: String,
    val endsAt: String,
    val reason: String,
)
