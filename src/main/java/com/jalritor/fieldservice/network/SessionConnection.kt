/*
 * Returns the normalized server for a restored session, using a fixed default when none is saved,
 * and throws if the saved login names another server.
 */
package com.jalritor.fieldservice.network

fun restoredSessionServer(connection: String?, sessionServer: String?): String {
    val normalized = normalizeServerUrl(connection ?: "https://203.0.113.10/")
    require(sessionServer == null || normalizeServerUrl(sessionServer) == normalized) {
        "Saved login belongs to a different server. Sign in again."
    }
    return normalized
}
