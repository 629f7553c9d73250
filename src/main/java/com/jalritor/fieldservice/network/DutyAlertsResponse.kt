/*
 * Pairs a nullable status with a nullable DutyAlert list, neither having a default.
 */
package com.jalritor.fieldservice.network

data class DutyAlertsResponse(
    val status: String?,
    val alerts: List<DutyAlert>?,
)
