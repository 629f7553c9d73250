/*
 * Copies a pending shared location into the import fields and opens the location dialog, but only
 * when it belongs to the current owner and server.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.MutableState

internal fun applySharedLocation(
    location: PendingClientLocation?,
    owner: String,
    server: String,
    importText: MutableState<String>,
    importId: MutableState<String?>,
    locationDialog: MutableState<Boolean>
) {
    if (location == null) return
    if (location.owner != owner) return
    if (location.server != server) return

    importText.value = location.url
    importId.value = location.id
    locationDialog.value = true
}
