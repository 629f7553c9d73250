/*
 * Pairs a status with a list of user accounts; both may be null.
 */
package com.jalritor.fieldservice.network

data class UserDirectoryResponse(
    val status: String?,
    val users: List<UserAccount>?
)
