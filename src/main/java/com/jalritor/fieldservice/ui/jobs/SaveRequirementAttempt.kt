/*
 * Stores a photo attempt for a service requirement, then sends it from that store. On success, the
 * returned evidence id is added to the selection and the evidence list reloads. The blocking write
 * runs on Dispatchers.IO inside the launched coroutine. At each step cancellation is rethrown,
 * while other failures become messages in error.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.ApiService
import com.jalritor.fieldservice.network.EvidenceCursor
import com.jalritor.fieldservice.network.JobRequirementsResponse
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.ServiceEvidence
import com.jalritor.fieldservice.network.ServiceRequirement
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Writes the attempt and its proof bytes under RequirementAttempts.root(context); the coroutine
 * caller below runs it on Dispatchers.IO.
 */
internal fun saveRequirementAttempt(
    context: Context, attempt: RequirementAttempt, proof: ByteArray
) = RequirementAttempts.save(RequirementAttempts.root(context), attempt, proof)

/**
 * Keeps the photo attempt on the phone, then uploads it in scope. A confirmed photo is selected for
 * the item's response and the photo list reloads; an unconfirmed one stays in Pending service
 * checks. Busy is cleared on every exit.
 */
internal fun saveRequirementAttempt(
    scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, api: ApiService, token: String,
    onDismiss: () -> Unit, pending: MutableState<Boolean>, user: LoginUser, server: String,
    selected: MutableState<Set<String>>, response: JobRequirementsResponse, requirement: ServiceRequirement,
    evidence: MutableState<List<ServiceEvidence>>, next: MutableState<EvidenceCursor?>,
    error: MutableState<String?>, attempt: RequirementAttempt, photo: ByteArray
) {
    scope.launch {
        try {
            // Nothing is sent unless the attempt and its photo are safely on the phone.
            try {
                withContext(Dispatchers.IO) { saveRequirementAttempt(context, attempt, photo) }
            } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
                error.value = exception.message ?: "Could not keep this photo on the phone; nothing was sent."
                return@launch
            }
            val saved = try {
                // Sends from the same root the attempt was just saved under, with the token as a
                // bearer header.
                RequirementAttempts.send(RequirementAttempts.root(context), attempt, api, "Bearer $token")
            } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
                // A send failure sets the message, flags pending and closes the dialog through
                // onDismiss, but only for a still-current session; otherwise it is dropped
                // silently.
                if (isSessionCurrent(user, server, token)) {
                    error.value = jobError(exception)
                    pending.value = true
                    onDismiss()
                }
                return@launch
            }
            // After a successful send, a stale session leaves selection and evidence untouched.
            if (!isSessionCurrent(user, server, token)) return@launch
            // Adding to a Set ignores a duplicate id; requireNotNull's exception is not caught
            // here, so only the finally runs before it leaves the coroutine.
            selected.value = selected.value + requireNotNull(saved.evidence).id
            try {
                // The reload runs with a null cursor; if it fails, the error is shown but the new
                // selection is kept.
                loadEvidence(api, token, response, requirement, user, server, evidence, next, null)
            } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
                error.value = jobError(exception)
            }
        } finally {
            busy.value = false
        }
    }
}
