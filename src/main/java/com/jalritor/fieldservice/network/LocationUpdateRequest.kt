/*
 * Location payload with coordinates and a time; unless set, isMock defaults to true and
 * backgroundReady to false.
 */
package com.jalritor.fieldservice.network

data class LocationUpdateRequest(
    val latitude: Double,
    val longitude: Double,
    val recordedAt: String,
    val accuracyMeters: Double? = null,
    val isMock: Boolean = true,
    val backgroundReady: Boolean = false
)
