/*
 * Holds a create-user reply; every field may be null, and setupPath defaults to null.
 */
package com.jalritor.fieldservice.network

data class CreateUserResponse(
    val status: String?,
    val message: String?,
    val user: UserAccount?,
    val setupPath: String? = null
)
