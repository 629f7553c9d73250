/*
 * Credentials pair of employee ID and password, both held as plain strings.
 */
package com.jalritor.fieldservice.network

data class LoginRequest(
    val employeeId: String,
    val password: String
)
