/*
 * Sends one authenticated HTTP call to the account's server and returns the outcome as JSON
 * holding the status, a few chosen headers and a Base64 body. The active callback is checked
 * before sending, when the response arrives and after the body is read, so deactivation mid-call
 * throws IllegalStateException. Redirects are turned off and any 3xx is rejected. Request and
 * response bodies are both capped at MAX_RESPONSE_BYTES.
 */
package com.jalritor.fieldservice.ui.login

import android.util.Base64
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.network.RetrofitClient
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class OfficeTransport(
    private val account: BackgroundJobSync.Account,
    private val active: () -> Boolean,
) {
    /**
     * Redirects are not followed, so a 3xx reaches request, which then refuses it.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    fun request(path: String, method: String, body: ByteArray, type: String): JSONObject {
        check(active())
        val url = OfficeAccess.apiUrl(account.server, path, method)
        if (!RetrofitClient.localAccessAllowed(url)) error("Allow local server access in MMES before connecting.")
        require(body.size <= MAX_RESPONSE_BYTES)
        val builder = Request.Builder().url(url).header("Authorization", "Bearer ${account.token}")
        // GET and HEAD ignore the given body, and a blank type falls back to application/json.
        val requestBody = if (method in listOf("GET", "HEAD")) null
        else body.toRequestBody(type.ifBlank { "application/json" }.toMediaTypeOrNull())
        builder.method(method, requestBody)
        client.newCall(builder.build()).execute().use { response ->
            check(active())
            if (response.code in 300..399)
                throw IllegalArgumentException("Server redirects are not allowed inside office tools.")
            // contentLength is -1 when the length is unknown, so such bodies pass here and the
            // chunked loop enforces the cap instead.
            if ((response.body?.contentLength() ?: 0L) > MAX_RESPONSE_BYTES)
                throw IllegalArgumentException("Response exceeds the 8 MB in-app limit.")
            // Read in chunks so an unannounced oversized body is rejected early.
            val bytes = response.body?.byteStream()?.let { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    // Fails as soon as the running total passes the cap; a 9 MB stream stops
                    // within one 16 KB chunk past 8 MB.
                    require(output.size() <= MAX_RESPONSE_BYTES)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            require(bytes.size <= MAX_RESPONSE_BYTES)
            check(active())
            val headers = JSONObject()
            // Missing headers are left out of the map instead of being stored as null.
            listOf("Content-Type", "Content-Disposition", "X-MMES-PDF-SHA256", "X-MMES-Document-State")
                .forEach { name -> response.header(name)?.let { headers.put(name, it) } }
            return JSONObject()
                .put("status", response.code)
                .put("headers", headers)
                .put("body", Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
    }

    /**
     * Cancels in-flight calls and drops pooled connections.
     */
    fun close() {
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    private companion object {
        // 8 MB limit for request and response bodies.
        const val MAX_RESPONSE_BYTES = 8 * 1024 * 1024
    }
}
