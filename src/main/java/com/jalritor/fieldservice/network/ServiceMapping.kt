/*
 * Describes an offering's division and capability policy, and turns that policy into a display
 * sentence.
 */
package com.jalritor.fieldservice.network

data class ServiceMapping(
    val offeringId: String,
    val name: String,
    val divisionName: String,
    val capabilityPolicy: Int? = null,
    val requiredSkillId: String? = null,
    val requiredSkillName: String? = null
) {
    fun capabilityLabel(): String = when {
        // Any policy other than 1, null included, counts as historical.
        capabilityPolicy != 1 ->
            "Historical selection: no capability requirement was recorded."
        // Under policy 1, a skill id means a required capability is shown.
        requiredSkillId != null ->
            "Required technician capability: ${requiredSkillName ?: "Recorded capability"}"
        else -> "No specific technician capability required."
    }
}
