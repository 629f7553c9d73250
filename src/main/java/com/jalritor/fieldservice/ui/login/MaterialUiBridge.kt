/*
 * Lets the material pages in the web view run store, sync and document actions, and sends each
 * result back to the page by call id. invoke runs on the page's call and queues the work on the
 * executor. The result then returns to the main thread, where the reply is handed to
 * window.__materialsReply. Server traffic goes through request, which checks active() first. share
 * downloads and checks a signed PDF, stores it in the cache under the store's scope, and opens a
 * chooser. Every post back to the web view checks active() again, so a closed screen gets no reply
 * and no activity.
 */
package com.jalritor.fieldservice.ui.login

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.network.MaterialStore
import com.jalritor.fieldservice.network.MaterialSync
import com.jalritor.fieldservice.network.SessionStore
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import org.json.JSONObject

/**
 * The bridge lives only as long as active() returns true. It relies on the host screen to supply
 * the transport and the expiry callback.
 */
internal class MaterialUiBridge(
    private val context: Context,
    private val web: WebView,
    private val account: BackgroundJobSync.Account,
    private val active: () -> Boolean,
    private val executor: ExecutorService,
    private val transport: OfficeTransport,
    private val onExpired: () -> Unit,
) {
    /**
     * The store is keyed by server, user id and role, so cached lists and drafts are not shared
     * across accounts or roles.
     */
    private val store = MaterialStore(context, account.server, account.user.id, account.user.role)

    // A 401 reply drops the stored session and notifies the host screen.
    private fun request(path: String, body: ByteArray? = null): JSONObject =
        if (!active()) error("Check failed.") else transport.request(path, if (body == null) "GET" else "POST", body ?: ByteArray(0), if (body == null) "" else "application/json").also {
            // request runs on the executor thread, so the session reset and the callback are
            // posted to the web view's thread and skipped if the screen has gone.
            if (it.optInt("status") == 401) web.post { if (active()) { SessionStore.invalidate(context, account); onExpired() } }
        }

    /**
     * Exposed to page script. The action runs off the calling thread, and the answer arrives later
     * through the JavaScript callback, not as a return value.
     */
    @JavascriptInterface
    fun invoke(id: String, action: String, payload: String) {
        // The id is spliced into script, so only 1 to 9 digits are accepted: "42" passes, while
        // "x1" or "1234567890" are dropped. A payload over 700,000 characters is also dropped, and
        // in all these cases the page never gets a reply.
        if (!active() || !Regex("\\d{1,9}").matches(id) || payload.length > 700_000) return
        executor.execute {
            val reply = try {
                val body = JSONObject(payload)
                // A missing key, unknown action or failed require throws and ends up in the error
                // reply below.
                val data = when (action) {
                    "LIST" -> store.list()
                    "CACHE_GET" -> store.cache(body.getString("name"), null)
                    "CACHE_PUT" -> store.cache(body.getString("name"), body.getJSONObject("data"))
                    "DRAFT" -> store.draft(body.getString("id"), body.getString("type"), body.getJSONObject("body").toString())
                    "SYNC" -> MaterialSync.synchronize(store, body.getString("id")) { path, bytes -> request(path, bytes) }
                    "FORGET" -> store.forget(body.getString("id")).let { JSONObject().put("removed", true) }
                    "VIEW", "SHARE" -> share(body.getString("documentId"), action == "SHARE").let { JSONObject().put("opened", true) }
                    else -> error("Unsupported material action")
                }
                // A null result still yields a data key, set to JSON null.
                JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL)
            } catch (e: Exception) {
                // The message of a failed require in share reaches the page as the error text.
                JSONObject().put("ok", false).put("error", e.message ?: "Material action could not finish. Your saved request remains available.")
            }
            // The reply is inserted as a JSON object literal, and only the id is quoted.
            web.post { if (active()) web.evaluateJavascript("window.__materialsReply(${JSONObject.quote(id)},$reply)", null) }
        }
    }

    // Verifies the document state and the PDF digest against the server headers before handing the file out.
    private fun share(id: String, send: Boolean) {
        // Only the lowercase canonical UUID form round-trips, so an uppercase id is rejected
        // before it is put into a path.
        require(UUID.fromString(id).toString() == id)
        val metadata = request("/api/material-documents/$id")
        require(metadata.optInt("status") == 200) { "Connect and sign in to check the document’s current status before sharing." }
        // The metadata body arrives Base64-encoded and holds the JSON with a document object.
        val envelope = JSONObject(String(Base64.decode(metadata.getString("body"), Base64.NO_WRAP), Charsets.UTF_8)).getJSONObject("document")
        // A cancelled document may still be viewed but not sent.
        require(!(send && envelope.getBoolean("cancelled"))) { "This document is cancelled. Open its replacement instead." }
        val download = request("/api/material-documents/$id/pdf")
        require(download.optInt("status") == 200) { "The signed PDF could not be confirmed." }
        val headers = download.getJSONObject("headers")
        val current = if (envelope.getBoolean("cancelled")) "CANCELLED" else "ISSUED"
        // The server's state header must agree with the metadata fetched just before, which
        // catches a change between the two calls.
        require(headers.optString("X-MMES-Document-State") == current) { "This document changed. Refresh it before sharing." }
        val pdf = Base64.decode(download.getString("body"), Base64.NO_WRAP)
        // The limit is 8,388,608 bytes, and the file must begin with the ASCII bytes %PDF.
        require(pdf.size <= 8 * 1024 * 1024 && String(pdf.take(4).toByteArray(), Charsets.US_ASCII) == "%PDF") { "Invalid or oversized signed PDF" }
        // Two-digit lowercase hex per byte, compared with the header value as-is.
        val digest = MessageDigest.getInstance("SHA-256").digest(pdf).joinToString("") { "%02x".format(it) }
        require(digest == headers.optString("X-MMES-PDF-SHA256")) { "PDF verification failed. Download again." }
        val directory = File(context.cacheDir, "material-documents/${store.scope}").apply { mkdirs() }
        // Unsafe characters become underscores, so number "MD/12 A" gives "MD_12_A-" followed by
        // the first 16 hex digits of the digest and ".pdf". The same content always maps to the
        // same file, which is overwritten.
        val name = envelope.getString("number").replace(Regex("[^A-Za-z0-9_-]"), "_") + "-" + digest.take(16) + ".pdf"
        val file = File(directory, name).also { output -> FileOutputStream(output).use { it.write(pdf) } }
        web.post { if (active()) context.startActivity(materialDocumentChooser(context, file, send)) }
    }
}

/**
 * Wraps a view or send intent in a chooser. The file must lie under the paths served by the
 * FileProvider authority used here.
 */
fun materialDocumentChooser(context: Context, file: File, send: Boolean): Intent {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.materialfiles", file)
    val base = if (send) Intent(Intent.ACTION_SEND).apply { type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, uri) }
    else Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
    // The clip data carries the URI so the read grant also applies to the target of a send intent.
    base.clipData = ClipData.newUri(context.contentResolver, "Signed material document", uri)
    base.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets a non-activity context start the chooser.
    return Intent.createChooser(base, if (send) "Share signed material document" else "Open signed PDF")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
