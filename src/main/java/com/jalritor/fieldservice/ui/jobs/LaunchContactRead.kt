/*
 * Reads the contact at a picked URI and hands it to reviewContact. Read failures become a user
 * message, and a loading flag is held while the read runs.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun launchContactRead(
    contactLoading: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    owner: String,
    server: String,
    pendingJson: MutableState<String?>,
    loading: MutableState<Boolean>,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    contactDialog: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // The flag is raised before the read, and the finally block clears it on every exit, including
    // cancellation.
    contactLoading.value = true
    try {
        val contact = readSelectedContact(context, uri)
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
    } catch (error: CancellationException) {
        // The exception is rethrown so that coroutine cancellation still propagates. This catch
        // must stay ahead of the Exception catch, which would otherwise swallow it.
        throw error
    } catch (_: SecurityException) {
        message.value =
            "The selected contact could not be read. " +
                "Pick another number or enter it manually."
    } catch (error: Exception) {
        message.value =
            error.message ?: "That contact could not be read. Enter the details manually."
    } finally {
        contactLoading.value = false
    }
}
