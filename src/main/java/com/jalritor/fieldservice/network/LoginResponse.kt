package com.jalritor.fieldservice.network

// ── Auth ──────────────────────────────────────────────────────────────────────
data class LoginResponse(
    val status:  String?,
    val token:   String?,
    val message: String?,
    val user:    LoginUser?
)
