/*
 * Identity of the signed-in user, nested in a LoginResponse.
 */
package com.jalritor.fieldservice.network

data class LoginUser(
    val id:         String,
    val employeeId: String,
    val fullName:   String,
    val role:       String
)
