/*
 * Holds one leave entry: only id and reason are required, and every other field defaults to null
 * when omitted.
 */
package com.jalritor.fieldservice.network

data class SiteLeaveEntry(
    val id: String,
    val reason: String,
    val status: String? = null,
    val reviewReason: String? = null,
    val expiresAt: String? = null,
    val jobNumber: String? = null,
    val employeeName: String? = null,
    val employeeId: String? = null,
    val state: String? = null,
)
