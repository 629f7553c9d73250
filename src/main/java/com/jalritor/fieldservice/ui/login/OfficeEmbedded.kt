/*
 * Hosts a role-specific office web page inside Compose by building a WebView, exposing native
 * bridge objects to its JavaScript, and turning requests from the page into native file pickers,
 * file saves, link prompts and confirmation dialogs. State is shared through remembered
 * MutableState holders. The bridge receives closeGuard, downloadBytes and error. The chrome client
 * receives filePathCallback and the web client receives externalUrl. The composable reads these
 * holders to show dialogs or to finish launcher results. Inside the factory, the executor,
 * transport, bridges, settings, clients and disposer tag are all set up before the page loads, and
 * onRelease runs that disposer before the view is destroyed. showJsDialog turns a JavaScript alert
 * or confirm into a platform dialog.
 */
package com.jalritor.fieldservice.ui.login

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.R
import java.util.concurrent.Executors
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Labels are kept as composable lambdas so they can be passed directly as the content, title and
 * text slots of TextButton and AlertDialog.
 */
internal val backToOfficeButtonText: @Composable RowScope.() -> Unit = { Text("Back to office") }
internal val reloadButtonText: @Composable RowScope.() -> Unit = { Text("Reload") }
internal val reloadOfficeToolsTitle: @Composable () -> Unit = { Text("Reload office tools?") }
internal val unsavedEditsWarning: @Composable () -> Unit = {
    Text("Unsaved edits and unconfirmed attempts on this page may be lost. Save or confirm them before reloading.")
}
internal val reloadConfirmButtonText: @Composable RowScope.() -> Unit = { Text("Reload") }
internal val keepEditingReloadButtonText: @Composable RowScope.() -> Unit = { Text("Keep editing") }
internal val unsavedEditsCloseWarning: @Composable () -> Unit = {
    Text("Unsaved edits on this page will be lost. Saved records remain available.")
}
internal val keepEditingCloseButtonText: @Composable RowScope.() -> Unit = { Text("Keep editing") }
internal val closeOfficeButtonText: @Composable RowScope.() -> Unit = { Text("Close office") }
internal val closeOfficeToolsTitle: @Composable () -> Unit = { Text("Close office tools?") }
internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val openExternalLinkTitle: @Composable () -> Unit = { Text("Open external link?") }
internal val openButtonText: @Composable RowScope.() -> Unit = { Text("Open") }

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun OfficeEmbedded(
    tool: OfficeTool,
    onClose: () -> Unit,
    onReady: (WebView) -> Unit = {}
) {
    val context = LocalContext.current
    // Without a signed-in account, nothing is composed: no state, launchers, WebView or dialogs.
    val account = BackgroundJobSync.account() ?: return
    val webView = remember { mutableStateOf<WebView?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmReload = remember { mutableStateOf(false) }
    val closeGuard = remember { mutableStateOf(false) }
    val externalUrl = remember { mutableStateOf<String?>(null) }
    // Filled through the chrome client when the page opens a file chooser, then answered and
    // cleared in the filePicker result below.
    val filePathCallback = remember { mutableStateOf<ValueCallback<Array<android.net.Uri>>?>(null) }
    val downloadBytes = remember { mutableStateOf<ByteArray?>(null) }
    val scope = rememberCoroutineScope()

    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            // A multi-select result arrives in clipData and a single pick arrives in data. For
            // example, picking three files yields an array of three URIs. A cancelled picker or an
            // empty intent yields null.
            result.data?.let { intent ->
                intent.clipData?.let { clip ->
                    Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
                } ?: intent.data?.let { arrayOf(it) }
            }
        } else {
            null
        }
        filePathCallback.value?.onReceiveValue(uris?.filter {
            it.scheme == ContentResolver.SCHEME_CONTENT
        }?.toTypedArray())
        // Clearing the holder stops a later picker result from answering a chooser that has
        // already been resolved.
        filePathCallback.value = null
    }

    // Saves bytes that were staged in downloadBytes before the document picker was launched.
    val saveDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val bytes = downloadBytes.value
        // The staged bytes are cleared before any check, so they are released whether the user
        // picks a location or cancels.
        downloadBytes.value = null
        // Bytes are written only if the same account is still signed in as when this composable
        // was built; after an account switch they are discarded.
        if (uri != null && bytes != null && BackgroundJobSync.account() == account) {
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        // "w" mode opens the chosen document for writing. A null stream is turned
                        // into an exception so that it is reported like any other write failure.
                        context.contentResolver.openOutputStream(uri, "w")?.use {
                            it.write(bytes)
                        } ?: throw IllegalStateException("Selected save location is unavailable.")
                    }
                }.onFailure {
                    // runCatching also traps coroutine cancellation, so it is rethrown here rather
                    // than being shown as a save error.
                    if (it is CancellationException) throw it
                    error.value = "Unable to save the generated file."
                }
            }
        }
    }

    // Keyed on account, so the cleanup runs when the account changes or this composable leaves
    // composition, and it is given the pending callback and download holders.
    DisposableEffect(account) {
        OfficeDisposer(filePathCallback, downloadBytes)
    }

    // The system back gesture opens the close confirmation instead of leaving straight away.
    BackHandler { closeGuard.value = true }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = { closeGuard.value = true }, content = backToOfficeButtonText)
            TextButton(onClick = { confirmReload.value = true }, content = reloadButtonText)
        }
        // The message set by a failed save or by the bridge stays above the page in the error
        // colour.
        error.value?.let {
            Text(
                it,
                Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.error
            )
        }
        // weight(1f) gives the WebView all of the column's height that the button row and error
        // text do not use.
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = { viewContext ->
                WebView(viewContext).also { view ->
                    webView.value = view
                    // This shared flag is passed to the bridge as disposed and wrapped by each
                    // OfficeActiveCheck, and it is set by the disposer below.
                    val closed = Ref.BooleanRef()
                    // Both bridges share this pool of three threads, and the disposer shuts it
                    // down with shutdownNow.
                    val bridgeExecutor = Executors.newFixedThreadPool(3)
                    val bridgeTransport = OfficeTransport(account, OfficeActiveCheck(closed, account))
                    val bridge = OfficeJsBridge(
                        account = account,
                        executor = bridgeExecutor,
                        disposed = closed,
                        view = view,
                        context = context,
                        closeConfirm = closeGuard,
                        onClose = onClose,
                        saver = saveDocument,
                        download = downloadBytes,
                        message = error,
                        transport = bridgeTransport
                    )
                    view.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = false
                        allowFileAccess = false
                        allowContentAccess = true
                        blockNetworkLoads = true
                        cacheMode = WebSettings.LOAD_NO_CACHE
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        setSupportMultipleWindows(false)
                    }
                    view.addJavascriptInterface(bridge, "NativeOffice")
                    // Only these four roles get the NativeMaterials interface. Every other role
                    // sees only NativeOffice. Both bridges share the executor and transport, and
                    // each has its own OfficeActiveCheck over the same closed flag.
                    if (account.user.role in listOf("CEO", "TEAM_LEAD", "FIELD_TECHNICIAN", "HELPER")) {
                        view.addJavascriptInterface(MaterialUiBridge(context, view, account, OfficeActiveCheck(closed, account), bridgeExecutor, bridgeTransport, onClose), "NativeMaterials")
                    }
                    view.webViewClient = OfficeWebViewClient(viewContext, externalUrl)
                    view.webChromeClient = OfficeWebChromeClient(viewContext, filePicker, filePathCallback)
                    // Disposer run from onRelease: stops the bridge, its transport and worker threads.
                    view.setTag(R.id.office_dispose) {
                        // The flag is set first so that active checks report closed before the
                        // transport closes and the worker threads are interrupted.
                        closed.element = true
                        bridgeTransport.close()
                        bridgeExecutor.shutdownNow()
                    }
                    // Interfaces added with addJavascriptInterface become visible only on the next
                    // page load, so they must be registered before this call.
                    view.loadUrl(OfficeAccess.page(tool, account.user.role))
                    // onReady receives the view only after the page load has started and every
                    // bridge and client is attached.
                    onReady(view)
                }
            },
            onRelease = { view ->
                (view.getTag(R.id.office_dispose) as? (() -> Unit))?.invoke()
                view.removeJavascriptInterface("NativeOffice")
                view.removeJavascriptInterface("NativeMaterials")
                view.stopLoading()
                view.loadUrl("about:blank")
                view.destroy()
                webView.value = null
            }
        )
    }

    // Confirming reloads the current page in the same WebView, so the registered bridges stay in
    // place; dismissing or "Keep editing" only hides the dialog.
    if (confirmReload.value) {
        AlertDialog(
            onDismissRequest = { confirmReload.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReload.value = false
                    webView.value?.reload()
                }, content = reloadConfirmButtonText)
            },
            dismissButton = {
                TextButton(onClick = { confirmReload.value = false }, content = keepEditingReloadButtonText)
            },
            title = reloadOfficeToolsTitle,
            text = unsavedEditsWarning
        )
    }

    // onClose is reached here only through the confirm button. Back, outside taps and "Keep
    // editing" just reset the guard.
    if (closeGuard.value) {
        AlertDialog(
            onDismissRequest = { closeGuard.value = false },
            confirmButton = {
                TextButton(onClick = {
                    closeGuard.value = false
                    onClose()
                }, content = closeOfficeButtonText)
            },
            dismissButton = {
                TextButton(onClick = { closeGuard.value = false }, content = keepEditingCloseButtonText)
            },
            title = closeOfficeToolsTitle,
            text = unsavedEditsCloseWarning
        )
    }

    // The web client sets externalUrl; the destination is shown in full, and the holder is cleared
    // before the external app is started.
    externalUrl.value?.let { destination ->
        AlertDialog(
            onDismissRequest = { externalUrl.value = null },
            confirmButton = {
                TextButton(onClick = {
                    externalUrl.value = null
                    runCatching {
                        // runCatching swallows failures such as a URL that no installed app can
                        // handle, so a failed launch is silently ignored.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(destination))
                        )
                    }
                }, content = openButtonText)
            },
            dismissButton = {
                TextButton(onClick = { externalUrl.value = null }, content = cancelButtonText)
            },
            title = openExternalLinkTitle,
            text = { Text("This link leaves the FieldDesk workspace: $destination") }
        )
    }
}

/**
 * Every path settles the JsResult, which the page's script waits on: OK confirms, Cancel cancels,
 * and dismissing by back press or an outside tap also cancels.
 */
internal fun showJsDialog(
    context: Context,
    message: String,
    result: JsResult,
    cancelable: Boolean
) {
    AlertDialog.Builder(context)
        .setTitle("FieldDesk")
        .setMessage(message)
        .setPositiveButton("OK") { _, _ -> result.confirm() }
        .also {
            // A non-cancelable dialog shows only OK, but the cancel listener below still cancels
            // the result if the dialog is dismissed.
            if (cancelable) it.setNegativeButton("Cancel") { _, _ -> result.cancel() }
        }
        .setOnCancelListener {
            result.cancel()
        }
        .show()
}
