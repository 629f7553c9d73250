/*
 * Turns the create-user form's state holders into one create request, reports a confirmed account
 * through the callbacks, and writes any failure into error.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.CreateUserRequest
import com.jalritor.fieldservice.network.CreateUserResponse
import com.jalritor.fieldservice.network.UserAccount
import com.jalritor.fieldservice.ui.jobs.jobError

import java.util.concurrent.CancellationException

/**
 * Sends one create request with requestId as its idempotency key. Blank mobile or email goes out
 * as null. Skills are sent only for crew. busy is cleared on every exit.
 */
internal suspend fun submitNewUser(
    create: suspend (CreateUserRequest) -> CreateUserResponse,
    crew: Boolean,
    requestId: String,
    onCreated: (UserAccount) -> Unit,
    name: MutableState<String>,
    role: MutableState<String>,
    chosen: MutableState<Set<String>>,
    mobile: MutableState<String>,
    email: MutableState<String>,
    onSetupLink: (String, String) -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val response = create(
            CreateUserRequest(
                fullName = name.value.trim(),
                role = role.value,
                skillIds = if (crew) chosen.value.toList() else emptyList(),
                mobile = mobile.value.trim().ifBlank { null },
                email = email.value.trim().ifBlank { null },
                requestId = requestId,
            ),
        )
        // A reply counts as success only when status is exactly "OK" and user is present; anything
        // else is thrown here so the catch below shows it, using the server's message when given.
        if (response.status != "OK" || response.user == null) {
            throw IllegalStateException(response.message ?: "Unable to confirm employee creation")
        }
        // The setup link goes out before onCreated and is paired with the new user's employeeId;
        // without a setupPath only onCreated runs.
        response.setupPath?.let { onSetupLink(it, response.user.employeeId) }
        onCreated(response.user)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; the Exception catch below would
        // otherwise swallow it.
        throw e
    } catch (e: Exception) {
        // The appended hint covers failures after the request was sent, where the account may
        // already exist.
        error.value = jobError(e) + " Check the directory before creating another account."
    } finally {
        busy.value = false
    }
}
