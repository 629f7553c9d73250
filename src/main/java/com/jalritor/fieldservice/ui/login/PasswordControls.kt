/*
 * Shows a "Change password" button that opens a dialog for the current password, a new password
 * and its confirmation, then sends the current and new values to the API using the stored bearer
 * token. Remembered Compose state drives the dialog, and isBusy locks the fields and buttons while
 * the request runs. On success the fields clear, the dialog closes and onChanged runs. On failure
 * the dialog stays open and shows the text from jobError.
 */
package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.jalritor.fieldservice.network.PasswordChangeRequest
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.jobs.jobError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
internal fun PasswordControls(onChanged: () -> Unit) {
    // These values survive recomposition but are lost when the composable leaves composition. The
    // password fields are reset by dismissal, Cancel or a successful save.
    var isOpen by remember { mutableStateOf(false) }
    var current by remember { mutableStateOf("") }
    var replacement by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var isBusy by remember { mutableStateOf(false) }
    // Null hides the error line. It is set only by a failed request and is not cleared by
    // resetting or closing the dialog.
    var message by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Used for onDismissRequest, such as a back press or an outside tap. The isBusy guard keeps a
    // dismiss from closing the dialog or wiping fields while a request is in flight.
    val resetDialogState = {
        if (!isBusy) {
            isOpen = false
            current = ""
            replacement = ""
            confirmation = ""
        }
    }

    TextButton(onClick = { isOpen = true }) {
        Text("Change password")
    }

    if (isOpen) {
        AlertDialog(
            onDismissRequest = resetDialogState,
            title = { Text("Update password") },
            text = {
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        "Your employee code, identity, role and approved skills stay unchanged. Sign in again after changing the password.",
                    )
                    OutlinedTextField(
                        value = current,
                        onValueChange = { current = it },
                        label = { Text("Current password") },
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !isBusy,
                    )
                    OutlinedTextField(
                        value = replacement,
                        onValueChange = { replacement = it.take(72) },
                        label = { Text("New password") },
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !isBusy,
                    )
                    OutlinedTextField(
                        value = confirmation,
                        onValueChange = { confirmation = it.take(72) },
                        label = { Text("Confirm new password") },
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !isBusy,
                    )
                    message?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        isBusy = true
                        coroutineScope.launch {
                            // The call runs in the composition's scope, so leaving composition
                            // cancels it.
                            try {
                                RetrofitClient.apiService.changeOwnPassword(
                                    "Bearer ${RetrofitClient.authToken}",
                                    PasswordChangeRequest(current, replacement),
                                )
                                // Fields are cleared only after the call returns without throwing,
                                // so a failed attempt keeps what the user typed for a retry.
                                current = ""
                                replacement = ""
                                confirmation = ""
                                isOpen = false
                                onChanged()
                            } catch (error: CancellationException) {
                                // Rethrown so that cancellation ends the coroutine instead of
                                // showing up as an error message.
                                throw error
                            } catch (error: Exception) {
                                // Any other failure, such as a network error or a rejected current
                                // password surfaced as an exception, stays inside the dialog.
                                message = error.jobError()
                            } finally {
                                // Runs after success, failure or cancellation, so the controls are
                                // always re-enabled.
                                isBusy = false
                            }
                        }
                    },
                    // New password: at least 8 characters, at most 72 UTF-8 bytes, and confirmed.
                    enabled = !isBusy &&
                        current.isNotBlank() &&
                        replacement.length >= 8 &&
                        replacement.toByteArray(Charsets.UTF_8).size <= 72 &&
                        replacement == confirmation,
                ) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        isOpen = false
                        current = ""
                        replacement = ""
                        confirmation = ""
                    },
                    enabled = !isBusy,
                ) {
                    // Cancel resets the same fields as resetDialogState and is likewise disabled
                    // while busy.
                    Text("Cancel")
                }
            },
        )
    }
}
