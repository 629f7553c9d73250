/*
 * Holds one lookup match: its display label, latitude and longitude.
 */
package com.jalritor.fieldservice.ui.jobs

data class SiteAddressMatch(
    val label: String,
    val latitude: Double,
    val longitude: Double,
)
