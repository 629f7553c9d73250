/*
 * Identifies a request, the version the caller expects, and the rejection reason.
 */
package com.jalritor.fieldservice.network

data class RejectJobRequest(val requestId: String, val expectedVersion: Int, val reason: String)
