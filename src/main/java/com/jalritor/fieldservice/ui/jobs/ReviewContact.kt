package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.normalizeServerUrl

/**
 * Offers a picked contact for review. It is dropped when the session changed meanwhile or the form
 * is frozen by a pending create; the form fields change only after "Use contact".
 */
internal fun reviewContact(
    owner: String,
    server: String,
    pendingJson: MutableState<String?>,
    loading: MutableState<Boolean>,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    contactDialog: MutableState<Boolean>,
    contact: ClientContact
) {
    if (RetrofitClient.currentUser?.id != owner || normalizeServerUrl(RetrofitClient.baseUrl) != server) return
    if (pendingJson.value != null || loading.value) return
    contactName.value = contact.name
    contactPhone.value = contact.phone
    contactDialog.value = true
}
