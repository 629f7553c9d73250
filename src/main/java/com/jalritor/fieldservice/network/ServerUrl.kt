/*
 * Checks a typed server address and returns it with a lowercase scheme and exactly one trailing
 * slash, or throws IllegalArgumentException.
 */
package com.jalritor.fieldservice.network

import java.net.URI

fun normalizeServerUrl(url: String): String {
    val uri = runCatching { URI(url.trim()) }.getOrNull()
    val scheme = uri?.scheme?.lowercase()
    require(
        uri != null && scheme in listOf("http", "https") &&
            !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null &&
            uri.fragment == null && (uri.port == -1 || uri.port in 1..65535)
    ) { "Enter a valid server address, for example https://your-server/" }
    return uri.toASCIIString().replaceFirst(uri.scheme, uri.scheme.lowercase()).trimEnd('/') + "/"
}
