/*
 * Handles page alerts, confirms and leave-page prompts by passing each JsResult to showJsDialog.
 * It also answers file-chooser requests by launching a system document picker. The pending WebView
 * callback is kept in shared Compose state, where the picker's result handler can find it.
 */
package com.jalritor.fieldservice.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class OfficeWebChromeClient(
    private val context: Context,
    private val picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fileCallbackState: MutableState<ValueCallback<Array<Uri>>?>
) : WebChromeClient() {
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Returning true below tells WebView the JsResult is handled here, so it shows no dialog
        // of its own; alert passes false, while confirm and leave-page pass true.
        showJsDialog(context, message, result, false)
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        showJsDialog(context, message, result, true)
        return true
    }

    override fun onJsBeforeUnload(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // The page's own message is replaced by this fixed text.
        showJsDialog(context, "Leave this page? Unsaved changes may be lost.", result, true)
        return true
    }

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams
    ): Boolean {
        // An older callback that was never answered is first given null, so WebView can open a new
        // chooser.
        fileCallbackState.value?.onReceiveValue(null)
        fileCallbackState.value = callback
        picker.launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                )
        )
        // Returning true commits to calling the stored callback later, even if that call only
        // passes null.
        return true
    }
}
