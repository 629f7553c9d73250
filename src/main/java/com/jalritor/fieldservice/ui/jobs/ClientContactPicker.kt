/*
 * Picks a client's phone number from the system contacts and reads it back.
 * clientPhonePickerIntent starts a pick over phone rows. The returned URI goes to
 * readSelectedClientContact, which checks it, queries one row and normalizes the number.
 * launchWhatsApp opens whichever WhatsApp app is installed.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract

fun clientPhonePickerIntent(): Intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)

fun readSelectedClientContact(context: Context, uri: Uri): ClientContact {
    // The URI must be a single contacts phone data row before the resolver is queried; otherwise
    // this throws IllegalArgumentException.
    require(selectedPhoneUriAllowed(uri.toString())) { "Select one phone number from the phone contact picker." }
    val projection = arrayOf(
        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
    )
    context.contentResolver.query(uri, projection, null, null, null).use { cursor ->
        require(cursor != null && cursor.count == 1 && cursor.moveToFirst()) { "That contact number could not be read. Select another number or enter it manually." }
        // Column indexes follow projection order: 0 is the display name, trimmed and capped at 150
        // characters, and 1 is the number.
        val name = cursor.getString(0).orEmpty().trim().take(150)
        val phone = normalizeContactPhone(cursor.getString(1).orEmpty())
            ?: throw IllegalStateException("This number includes an extension or is not a supported customer number. Select another number or enter it manually.")
        return ClientContact(name, phone)
    }
}

fun launchWhatsApp(context: Context) {
    val launchers = listOf("com.whatsapp", "com.whatsapp.w4b").mapNotNull { context.packageManager.getLaunchIntentForPackage(it) }
    require(launchers.isNotEmpty()) { "WhatsApp is not installed. You can paste a shared Google Maps link instead." }
    // With both the consumer and business apps installed, a chooser offers the first and adds the
    // second as an extra initial intent.
    val intent = if (launchers.size == 1) launchers.first() else Intent.createChooser(launchers.first(), "Choose WhatsApp").putExtra(Intent.EXTRA_INITIAL_INTENTS, launchers.drop(1).toTypedArray())
    context.startActivity(intent)
}
