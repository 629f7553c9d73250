/*
 * Request body pairing a request id with a status and reason.
 */
package com.jalritor.fieldservice.network

data class EmployeeStatusRequest(
    val requestId: String,
    val status: String,
    val reason: String,
)
