/*
 * Five SMS readiness flags; any flag left out of the constructor call defaults to false.
 */
package com.jalritor.fieldservice.network

data class CustomerSmsReadiness(
    val ready: Boolean = false,
    val enabled: Boolean = false,
    val apiKeyConfigured: Boolean = false,
    val templatesConfigured: Boolean = false,
    val publicHttpsConfigured: Boolean = false
)
