/*
 * Fetches the server's receipt for a locally kept requirement attempt and passes it to
 * RequirementAttempts.verifySaved. Only then does it clear the attempt under root(context) and
 * reload the rows. A 404 records the attempt's requestId in absentState. Cancellation is rethrown,
 * and busy is cleared on every exit.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.ApiService
import com.jalritor.fieldservice.network.LoginUser

import java.util.concurrent.CancellationException

import retrofit2.HttpException

internal suspend fun confirmSavedSubmission(
    api: ApiService, token: String, attempt: RequirementAttempt,
    context: Context, user: LoginUser, server: String,
    errorState: MutableState<String>, rowsState: MutableState<List<RequirementAttempt>>,
    absentState: MutableState<String>, busyState: MutableState<Boolean>
) {
    try {
        val receipt = api.requirementReceipt("Bearer $token", attempt.requestId)
        RequirementAttempts.verifySaved(attempt, receipt.receipt)
        RequirementAttempts.clear(RequirementAttempts.root(context), attempt)
        // State is only touched while isCurrent still holds for the user, server and token the
        // request began with.
        if (isCurrent(user, server, token)) {
            errorState.value = "Saved submission confirmed"; loadRows(context, user, server, rowsState, errorState)
        }
    } catch (error: CancellationException) { throw error } catch (error: Exception) { if (isCurrent(user, server, token)) {
        // A 404 means no receipt exists for this requestId; the id is kept so the screen can
        // single out that attempt.
        if (error is HttpException && error.code() == 404) { absentState.value = attempt.requestId
            errorState.value = "No saved receipt found. Retry the same submission, or review the job before discarding this local attempt." }
        else { errorState.value = jobError(error) } }} finally { busyState.value = false }
}
