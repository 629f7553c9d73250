/*
 * Health payload of strings; the database field may be absent and defaults to null.
 */
package com.jalritor.fieldservice.network

data class HealthResponse(
    val status: String,
    val application: String,
    val server: String,
    val timestamp: String,
    val database: String? = null,
)
