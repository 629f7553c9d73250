/*
 * Pairs an optional status with an optional profile, and either one may be null.
 */
package com.jalritor.fieldservice.network

data class ProfileResponse(val status: String?, val profile: Profile?)
