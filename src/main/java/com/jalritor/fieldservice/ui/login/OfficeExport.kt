package com.jalritor.fieldservice.ui.login

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Throws if the selected document cannot be opened or written. */
private suspend fun writeExport(
    context: Context,
    uri: Uri,
    bytes: ByteArray
) {
    // The resolver write runs on the IO dispatcher, and use closes the stream even if the write
    // throws.
    withContext(Dispatchers.IO) {
        val stream = context.contentResolver.openOutputStream(uri)
            ?: throw IllegalStateException("No output")
        stream.use { output -> output.write(bytes) }
    }
}

/** Writes the export to the chosen document and reports the outcome in [message]. */
internal suspend fun saveExport(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    message: MutableState<String>
) {
    // Every exception, including a null stream, becomes the failure message; nothing is rethrown
    // to the caller.
    try {
        writeExport(context, uri, bytes)
        message.value = "File saved."
    } catch (error: Exception) {
        message.value = "File could not be saved."
    }
}
