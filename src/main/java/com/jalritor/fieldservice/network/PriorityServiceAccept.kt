/*
 * Pairs a requestId with a StatusLocation for accepting a priority service request.
 */
package com.jalritor.fieldservice.network

data class PriorityServiceAccept(
    val requestId: String,
    val location: StatusLocation,
)
