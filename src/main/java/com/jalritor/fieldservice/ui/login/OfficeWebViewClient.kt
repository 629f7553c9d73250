/*
 * Keeps the WebView inside the bundled office assets. A request that OfficeAccess.asset maps to an
 * asset is served from the app's office folder; any other request gets a 403 plain-text reply.
 * Only four bundled pages load in place. Gestured main-frame links with web, phone or mail schemes
 * are published through externalState, and other navigations are cancelled.
 */
package com.jalritor.fieldservice.ui.login

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

internal class OfficeWebViewClient(
    private val context: Context,
    private val externalState: MutableState<String?>
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val raw = request.url.toString()
        OfficeAccess.asset(raw)?.let { asset ->
            val mime = when {
                asset.endsWith(".js") -> "application/javascript"
                asset.endsWith(".css") -> "text/css"
                else -> "text/html"
            }
            // The mapped name is read relative to the office assets folder.
            return WebResourceResponse(mime, "UTF-8", context.assets.open("office/$asset"))
        }
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            emptyMap(),
            "This address is outside the bundled workspace.".byteInputStream()
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val raw = request.url.toString()
        // Bundled pages load in place; user-initiated external links are handed out instead.
        if (OfficeAccess.asset(raw) in listOf(
                "index.html",
                "social.html",
                "social-artwork.html",
                "priority.html"
            )
        ) return false
        if (request.isForMainFrame && request.hasGesture() && request.url.scheme in listOf(
                "https",
                "http",
                "tel",
                "mailto"
            )
        ) {
            // This only records the URL in shared state; nothing is opened here.
            externalState.value = request.url.toString()
        }
        // Returning true cancels WebView's own load in every case that reaches here, including
        // recorded links.
        return true
    }
}
