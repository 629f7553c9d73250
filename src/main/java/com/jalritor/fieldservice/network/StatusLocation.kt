/*
 * Immutable location snapshot attached to a job status update.
 */
package com.jalritor.fieldservice.network

data class StatusLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val recordedAt: String,
    val isMock: Boolean = true,
)
