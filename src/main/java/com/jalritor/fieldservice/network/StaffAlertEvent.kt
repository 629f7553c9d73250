/*
 * Describes one staff alert with its route; only jobId may be null.
 */
package com.jalritor.fieldservice.network

data class StaffAlertEvent(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val route: String,
    val jobId: String? = null
)
