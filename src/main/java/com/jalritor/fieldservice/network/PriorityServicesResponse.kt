/*
 * Pairs a status string with a list of priority service offers.
 */
package com.jalritor.fieldservice.network

data class PriorityServicesResponse(val status: String, val requests: List<PriorityServiceOffer>)
