/*
 * Exposes native actions to the page's JavaScript for one captured account. Every entry point does
 * nothing once the bridge is disposed or a different account is active, and the posted blocks
 * check again on the UI thread. Site lookups and proxied requests run on the executor. Their JSON
 * results are then posted back through evaluateJavascript to window.__mmesSiteReply or
 * window.__mmesReply, keyed by the page's numeric id. The download state works as a single slot:
 * save fills it and launches the picker, and OfficeDisposer empties it.
 */
package com.jalritor.fieldservice.ui.login

import android.content.Context
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.ui.jobs.SiteAddressMatch
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

internal class OfficeJsBridge(
    private val account: BackgroundJobSync.Account,
    private val executor: ExecutorService,
    private val disposed: Ref.BooleanRef,
    private val view: WebView,
    private val context: Context,
    private val closeConfirm: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val saver: ManagedActivityResultLauncher<String, Uri?>,
    private val download: MutableState<ByteArray?>,
    private val message: MutableState<String?>,
    private val transport: OfficeTransport
) {
    /** Looks up a site for an office entry and replies to the WebView with its location. */
    @JavascriptInterface
    fun findSite(id: String, address: String, maps: String) {
        // This is a lambda rather than a value, so the later check inside view.post sees the state
        // after the lookup, not a snapshot.
        val active: () -> Boolean = {
            !disposed.element && BackgroundJobSync.account() == account
        }
        // Only three roles may look up sites. The id must be 1–9 digits, so "1234567890" is
        // rejected. Address and maps text are capped at 2000 and 4096 characters.
        if (!active() || account.user.role !in setOf(
                "CEO", "TEAM_LEAD", "MARKETING_TELECALLER"
            ) || !id.matches(Regex("\\d{1,9}")) || address.length > 2000 ||
            maps.length > 4096
        ) {
            // Rejected calls return silently, and the page never gets a reply for that id.
            return
        }
        executor.execute {
            val response = try {
                // runBlocking holds this executor thread until the suspend lookup finishes, and
                // anything it throws lands in the catch below.
                val match: SiteAddressMatch = runBlocking {
                    officeSiteLookup(
                        context,
                        address,
                        maps
                    )
                }
                JSONObject()
                    .put("latitude", match.latitude)
                    .put("longitude", match.longitude)
                    .put("label", match.label)
            } catch (error: Exception) {
                // Every failure collapses into one fixed message, and the cause is dropped.
                JSONObject().put(
                    "error",
                    "Site not found. Add the area, city and PIN code, or " +
                        "share a specific Google Maps pin."
                )
            }
            // evaluateJavascript needs the UI thread, and the account may have changed or the
            // bridge may have been disposed while the lookup ran.
            view.post {
                if (active()) {
                    // quote turns the id into a JavaScript string literal, and the response's text
                    // is a JSON object literal.
                    val script = "window.__mmesSiteReply(" +
                        JSONObject.quote(id) + "," + response + ")"
                    view.evaluateJavascript(script, null)
                }
            }
        }
    }

    @JavascriptInterface
    fun server(): String {
        if (disposed.element || BackgroundJobSync.account() != account) return ""
        return account.server
    }

    @JavascriptInterface
    fun account(): String {
        if (disposed.element || BackgroundJobSync.account() != account) return "{}"
        // Inactive callers get "{}" instead of the user.
        return Gson().toJson(account.user)
    }

    @JavascriptInterface
    fun close() {
        view.post {
            if (!disposed.element && BackgroundJobSync.account() == account) {
                // Close only raises the confirmation flag and does not close directly.
                closeConfirm.value = true
            }
        }
    }

    @JavascriptInterface
    fun print() {
        view.post {
            if (!disposed.element && BackgroundJobSync.account() == account) {
                val manager = context.getSystemService(
                    Context.PRINT_SERVICE
                ) as PrintManager
                // Prints the WebView's current content through the system print dialog with
                // default attributes.
                manager.print(
                    "Northwind document",
                    view.createPrintDocumentAdapter("Northwind document"),
                    PrintAttributes.Builder().build()
                )
            }
        }
    }

    @JavascriptInterface
    fun expired() {
        view.post {
            if (!disposed.element && BackgroundJobSync.account() == account) {
                // The session is invalidated before onClose, so the stored session for this
                // account is already gone when closing starts.
                SessionStore.invalidate(context, account)
                onClose()
            }
        }
    }

    /**
     * Holds a bounded base64 file from the page and asks the user where to
     * save it through the document picker.
     */
    @JavascriptInterface
    fun save(name: String, mime: String, data: String) {
        val active = !disposed.element && BackgroundJobSync.account() == account
        // 12,582,912 base64 characters decode to at most 9,437,184 bytes, so the decoded 8 MiB
        // check below (8,388,608) is the tighter limit.
        if (!active || data.length > 12_582_912) return
        // Malformed base64 throws, becomes null here, and the call is dropped silently.
        val bytes = runCatching {
            Base64.decode(data, Base64.DEFAULT)
        }.getOrNull()
        if (bytes == null || bytes.size > 8 * 1024 * 1024) return
        view.post {
            if (disposed.element || BackgroundJobSync.account() != account) return@post
            // A file is already waiting to be saved, so this one is refused and the held bytes
            // stay untouched.
            if (download.value != null) {
                message.value = "Finish saving the current file first."
                return@post
            }
            download.value = bytes
            // Characters other than letters, digits, dot, underscore, space and hyphen become "_",
            // and the result is capped at 100 characters. For example, "a/b:c.pdf" becomes
            // "a_b_c.pdf".
            val safeName = name.replace(Regex("[^A-Za-z0-9._ -]"), "_")
                .take(100)
            saver.launch(safeName.ifBlank { "Northwind-export" })
        }
    }

    /**
     * Forwards a page request through the transport and replies to the
     * WebView with its result; a 401 ends the session.
     */
    @JavascriptInterface
    fun request(
        id: String,
        path: String,
        method: String,
        body: String,
        type: String
    ) {
        val active = !disposed.element && BackgroundJobSync.account() == account
        if (!active || !id.matches(Regex("\\d{1,9}")) ||
            body.length > 12_582_912
        ) {
            return
        }
        executor.execute {
            val response = try {
                // Decoding happens inside the try, so a bad body produces the error reply instead
                // of an exception on the executor.
                val bytes = Base64.decode(body, Base64.DEFAULT)
                transport.request(path, method, bytes, type)
            } catch (error: Exception) {
                JSONObject().put(
                    "error",
                    "Could not confirm the request. Check your " +
                        "connection and retry the same action."
                )
            }
            view.post {
                if (disposed.element || BackgroundJobSync.account() != account) {
                    return@post
                }
                // optInt returns 0 when the field is missing, so error objects still get a reply.
                // A 401 ends the session, and no reply is sent.
                if (response.optInt("status") == 401) {
                    SessionStore.invalidate(context, account)
                    onClose()
                    return@post
                }
                view.evaluateJavascript(
                    "window.__mmesReply(" + JSONObject.quote(id) + "," +
                        response + ")",
                    null
                )
            }
        }
    }
}
