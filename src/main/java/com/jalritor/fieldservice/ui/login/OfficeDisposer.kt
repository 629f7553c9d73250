/*
 * On disposal, answers any pending file-chooser callback with null so it is not left waiting, then
 * clears that callback and the held download bytes.
 */
package com.jalritor.fieldservice.ui.login

import android.net.Uri
import android.webkit.ValueCallback
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class OfficeDisposer(
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val download: MutableState<ByteArray?>
) : DisposableEffectResult {
    override fun dispose() {
        fileCallback.value?.onReceiveValue(null)
        fileCallback.value = null
        download.value = null
    }
}
