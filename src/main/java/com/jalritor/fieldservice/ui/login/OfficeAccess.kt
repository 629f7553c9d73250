/*
 * Guards the web view's bundled office pages and its calls to the server. asset maps only
 * allow-listed files on the virtual HTTPS host to their names. apiUrl accepts only normalized
 * /api/ paths with an allowed method and builds the server URL. page picks the start URL for a
 * tool the role may open.
 */
package com.jalritor.fieldservice.ui.login

import com.jalritor.fieldservice.network.normalizeServerUrl
import java.net.URI

object OfficeAccess {
    const val host = "appassets.androidplatform.net"
    const val origin = "https://$host"

    // Bundled office files that may be served to the web view.
    val assets = setOf(
        "index.html",
        "office.js",
        "office.css",
        "social.html",
        "social.js",
        "social.css",
        "social-artwork.html",
        "social-artwork.js",
        "native-office.js",
        "priority.html",
        "priority.js",
        "materials.html",
        "materials.js",
        "materials.css",
        "materials-native.js",
        "materials-start.js",
    )

    fun asset(url: String): String? = runCatching {
        val parsed = URI(url)
        if (parsed.scheme != "https" || parsed.host != host || parsed.port != -1 || parsed.userInfo != null) null
        else parsed.path.removePrefix("/office/").takeIf { parsed.path.startsWith("/office/") }?.takeIf(assets::contains)
            ?: if (parsed.path == "/office/") "index.html" else null
    }.getOrNull()

    // Rejects traversal, encoded separators and the authentication endpoints before building the server URL.
    fun apiUrl(base: String, path: String, method: String): String {
        require(method in setOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD"))
        require(path.length <= 4096 && path.startsWith("/api/") && '\\' !in path && '#' !in path)
        val parsed = URI(path)
        require(parsed.scheme == null && parsed.host == null && parsed.fragment == null)
        // Paths such as /api/a/../b fail the normalize check, and encoded dots, slashes,
        // backslashes, NUL and line breaks are refused.
        require(parsed.rawPath == parsed.normalize().rawPath && !Regex("(?i)%2e|%2f|%5c|%00|%0a|%0d").containsMatchIn(parsed.rawPath))
        require(parsed.path != "/api/auth/login" && !parsed.path.startsWith("/api/auth/password-setup"))
        // Trailing slashes are removed so the path's leading slash is not doubled.
        return "${normalizeServerUrl(base).trimEnd('/')}$path"
    }

    /**
     * A tool the role may not open throws IllegalArgumentException. For other keys, key k opens
     * /office/?section=k.
     */
    fun page(tool: OfficeTool, role: String?): String =
        require(tool in officeTools(role)).let {
            "$origin${when (tool.key) {
                "marketing" -> "/office/social.html"
                "priority" -> "/office/priority.html"
                "materials" -> "/office/materials.html"
                else -> "/office/?section=${tool.key}"
            }}"
        }
}
