/*
 * Sends a stored requirement attempt with a bearer token, then reports the confirmation and
 * reloads the attempt rows. Other failures become a jobError message, cancellation is rethrown,
 * and busy is cleared on every exit.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.ApiService
import com.jalritor.fieldservice.network.LoginUser

import java.util.concurrent.CancellationException

internal suspend fun sendRequirementAttempt(
    context: Context, attempt: RequirementAttempt, api: ApiService, token: String,
    user: LoginUser, server: String, errorState: MutableState<String>,
    rowsState: MutableState<List<RequirementAttempt>>, busyState: MutableState<Boolean>
) {
    try {
        RequirementAttempts.send(RequirementAttempts.root(context), attempt, api, "Bearer $token")
        // The message and the reload apply only while isCurrent holds for the user, server and
        // token the send began with.
        if (isCurrent(user, server, token)) {
            errorState.value = "Submission confirmed"; loadRows(context, user, server, rowsState, errorState)
        }
    } catch (error: CancellationException) { throw error } catch (error: Exception) { if (isCurrent(user, server, token)) { errorState.value = jobError(error) } }
    finally { busyState.value = false }
}
