/*
 * Holds one work completion record; only status must be given, and every other field has a
 * default.
 */
package com.jalritor.fieldservice.network

data class CustomerWorkCompletion(
    val id: String? = null,
    val jobNumber: String? = null,
    val customerName: String? = null,
    val status: String,
    val revision: Int = 0,
    val workSummary: String? = null,
    val customerIssue: String? = null,
    val approvedAt: String? = null,
)
