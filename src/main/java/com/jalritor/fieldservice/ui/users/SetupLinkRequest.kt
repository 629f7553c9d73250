/*
 * Fetches a password setup link for an existing user and passes its path and employee id to
 * onSetupLink. Failures go into message, and busy is cleared on every exit.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.UserAccount
import com.jalritor.fieldservice.ui.jobs.jobError

import java.util.concurrent.CancellationException

internal suspend fun requestSetupLink(
    user: UserAccount,
    onSetupLink: (String, String) -> Unit,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = RetrofitClient.apiService.passwordSetupLink(
            auth = "Bearer ${RetrofitClient.authToken}",
            id = user.id,
        )
        // A missing setupPath throws through error() and ends up in message. A missing employeeId
        // falls back to the user's own.
        onSetupLink(result.setupPath ?: error("Setup link unavailable"), result.employeeId ?: user.employeeId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = jobError(e)
    } finally {
        busy.value = false
    }
}
