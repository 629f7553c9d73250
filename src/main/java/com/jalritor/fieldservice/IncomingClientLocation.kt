package com.jalritor.fieldservice

import android.content.Intent
import com.jalritor.fieldservice.ui.jobs.sharedClientLocation

/**
 * Extracts a shared client location from an ACTION_VIEW `geo:` URI or an ACTION_SEND
 * text/plain share and passes it to [sharedClientLocation]. Returns null when there is
 * nothing to read or when reading or parsing throws.
 */
internal fun incomingClientLocation(intent: Intent): String? {
    return runCatching {
        // The `?: return null` after this expression leaves the function directly, so
        // sharedClientLocation never receives null.
        val candidate: String = when (intent.action) {
            // Only `geo:` URIs, in any letter case, are accepted; other schemes give null.
            Intent.ACTION_VIEW ->
                intent.dataString?.takeIf { it.startsWith("geo:", ignoreCase = true) }

            Intent.ACTION_SEND ->
                if (intent.type == "text/plain")
                    intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                else null

            else -> null
        } ?: return null
        sharedClientLocation(candidate)
    }.getOrNull()
}
