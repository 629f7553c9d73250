/*
 * Action result: a status, a nullable offer, and an optional job and replayed flag.
 */
package com.jalritor.fieldservice.network

data class PriorityServiceAction(
    val status: String,
    val request: PriorityServiceOffer?,
    val job: Job? = null,
    val replayed: Boolean? = null,
)
