/*
 * Moves the blocking contact read onto Dispatchers.IO so that callers on the main thread can await
 * it.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readSelectedContact(context: Context, uri: Uri): ClientContact =
    withContext(Dispatchers.IO) { readSelectedClientContact(context, uri) }
