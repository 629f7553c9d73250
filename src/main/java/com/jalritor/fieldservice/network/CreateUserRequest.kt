/*
 * Describes a user to create, with a role, skill ids and optional mobile and email.
 */
package com.jalritor.fieldservice.network

import java.util.UUID

/**
 * requestId defaults to a new random UUID for each construction; copy() keeps the existing one.
 */
data class CreateUserRequest(
    val fullName: String,
    val role: String,
    val skillIds: List<String>,
    val mobile: String? = null,
    val email: String? = null,
    val requestId: String = UUID.randomUUID().toString()
)
