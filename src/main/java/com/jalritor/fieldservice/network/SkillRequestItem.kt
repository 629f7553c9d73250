/*
 * Describes one skill request; only id is required, and every other field defaults to null when
 * omitted.
 */
package com.jalritor.fieldservice.network

data class SkillRequestItem(
    val id: String,
    val employeeName: String? = null,
    val employeeId: String? = null,
    val role: String? = null,
    val status: String? = null,
    val skillIds: List<String>? = null,
    val skills: List<SkillOption>? = null,
    val note: String? = null,
    val reviewReason: String? = null
)
