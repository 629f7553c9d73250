package com.jalritor.fieldservice.network

/**
 * Body of the decline request: the reason given to management.
 */
data class PriorityServiceDecision(val reason: String)
