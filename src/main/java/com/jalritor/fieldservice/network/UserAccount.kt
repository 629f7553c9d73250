/*
 * Describes one user account; id, employeeId, fullName, role and isActive are required, while the
 * other fields default to null.
 */
package com.jalritor.fieldservice.network

data class UserAccount(
    val id: String,
    val employeeId: String,
    val fullName: String,
    val role: String,
    val isActive: Boolean,
    val mobile: String? = null,
    val email: String? = null,
    val employmentStatus: String? = null,
    val skills: List<String>? = null
)
