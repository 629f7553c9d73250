/*
 * Carries a recheck request id, an expected revision number and a reason.
 */
package com.jalritor.fieldservice.network

data class CustomerWorkRecheck(
    val requestId: String,
    val expectedRevision: Int,
    val reason: String,
)
