/*
 * Immutable record of one alert; every field is a required, non-null string.
 */
package com.jalritor.fieldservice.network

data class SiteAlert(
    val id: String,
    val kind: String,
    val jobNumber: String,
    val employeeName: String,
    val employeeId: String,
    val currentState: String,
    val createdAt: String,
)
