/*
 * Carries a technician's identity and availability flags, and turns them into one assignment
 * label.
 */
package com.jalritor.fieldservice.network

data class JobTechnician(
    val id: String,
    val name: String,
    val employeeId: String,
    val hasRecentLocation: Boolean,
    val availability: String? = null,
    val onDuty: Boolean? = null,
    val eligible: Boolean? = null,
    val availabilityReason: String? = null
) {
    fun assignmentLabel(): String {
        // A non-null reason always wins, even when empty; otherwise only a missing recent location
        // adds a suffix.
        val locationStatus = availabilityReason?.let { " · $it" }
            ?: if (hasRecentLocation) "" else " · Recent location needed"
        return "$name ($employeeId)$locationStatus"
    }
}
