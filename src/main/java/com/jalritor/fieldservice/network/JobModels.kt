/*
 * Status 409 with either offering reason counts as a definite rejection.
 */
package com.jalritor.fieldservice.network

fun isDefiniteOfferingRejection(status: Int, reason: String?) =
    status == 409 && reason in setOf("OFFERING_CHANGED", "OFFERING_UNAVAILABLE")
