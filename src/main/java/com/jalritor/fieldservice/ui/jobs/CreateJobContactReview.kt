/*
 * Bundles the job screen's state holders into a callable object, so that a picked ClientContact
 * can be handed straight to reviewContact with a fixed owner and server.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.MutableState

internal class CreateJobContactReview(
    private val owner: String,
    private val server: String,
    private val pendingJson: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val contactName: MutableState<String>,
    private val contactPhone: MutableState<String>,
    private val contactDialog: MutableState<Boolean>
) : (ClientContact) -> Unit {
    /**
     * Forwards the stored fields in their declared order, followed by the contact.
     */
    override fun invoke(contact: ClientContact) {
        reviewContact(
            owner,
            server,
            pendingJson,
            loading,
            contactName,
            contactPhone,
            contactDialog,
            contact
        )
    }
}
