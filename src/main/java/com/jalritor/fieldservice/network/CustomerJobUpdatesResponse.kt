/*
 * Groups a status, a completion, an arrival time kept as a raw string, and updates; all may be
 * null.
 */
package com.jalritor.fieldservice.network

data class CustomerJobUpdatesResponse(
    val status: String?,
    val completion: CustomerWorkCompletion?,
    val expectedArrivalAt: String?,
    val updates: List<CustomerWorkUpdate>?
)
