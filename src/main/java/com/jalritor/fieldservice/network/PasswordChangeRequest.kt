/*
 * Pairs the current password with the new one for a password change.
 */
package com.jalritor.fieldservice.network

data class PasswordChangeRequest(
  val currentPassword: String,
  val newPassword: String,
)
