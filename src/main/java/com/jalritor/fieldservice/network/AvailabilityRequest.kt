/*
 * Sends a single availability value as one required, non-null string field.
 */
package com.jalritor.fieldservice.network

data class AvailabilityRequest(val availability: String)
