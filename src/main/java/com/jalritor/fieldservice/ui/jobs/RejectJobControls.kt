/*
 * Shows a reject-job button with a reason dialog, and a list of past rejections for some roles.
 * RejectJobControls keeps the reason, a request id and a pending flag in JobDrafts under a key
 * built from user, job and assignment version. It marks the draft pending before calling
 * rejectJob, so a failed or unconfirmed call is retried with the same id and reason. It clears the
 * draft only once the server confirms. It reports to the caller through onHolding whether a
 * rejection is pending or being sent. RejectionHistory fetches entries only for CEO or TEAM_LEAD
 * users and refetches when the job id or version changes.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobDrafts
import com.jalritor.fieldservice.network.RejectJobRequest
import com.jalritor.fieldservice.network.RejectionEntry
import com.jalritor.fieldservice.network.RetrofitClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RejectJobControls(
    job: Job,
    enabled: Boolean,
    onHolding: (Boolean) -> Unit,
    onRejected: () -> Unit,
) {
    val context = LocalContext.current
    // With no current user nothing is rendered, including the button.
    val userId = RetrofitClient.currentUser?.id ?: return
    val host = RetrofitClient.baseUrl
    // The assignment version is part of the key, so a reassigned job starts a new draft; user 7,
    // job 12, version 3 gives "7:reject:12:3".
    val key = "$userId:reject:${job.id}:${job.assignmentVersion}"
    // Drafts are reloaded whenever the key or the base URL changes.
    val saved = remember(key, host) { JobDrafts.load(context, key, host) }
    var reason by remember(key) { mutableStateOf(saved["reason"].orEmpty()) }
    var requestId by remember(key) {
        // A random id is only a placeholder here; a fresh one replaces it before the first send,
        // and the saved one is kept on retries.
        mutableStateOf(saved["requestId"] ?: UUID.randomUUID().toString())
    }
    var pending by remember(key) { mutableStateOf(saved["pending"] == "true") }
    // A loaded pending draft reopens the dialog straight away so the user can retry.
    var open by remember(key) { mutableStateOf(pending) }
    // saving and error are not keyed, so they carry over if the key changes.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs after every successful composition, so the caller stays in step with pending and
    // in-flight state.
    SideEffect { onHolding(pending || saving) }
    // Releases the hold when this leaves composition or when key or host changes.
    DisposableEffect(key, host) { onDispose { onHolding(false) } }

    OutlinedButton(
        onClick = { open = true },
        enabled = enabled && !saving,
    ) { Text(if (pending) "Retry rejection" else "Reject job") }

    if (open) {
        AlertDialog(
            onDismissRequest = { if (!saving) open = false },
            title = { Text("Reject job reason") },
            text = {
                Column {
                    Text(
                        "Give the reason. This job returns for automatic assignment " +
                            "to another eligible person. You will not be offered the same job again automatically.",
                    )
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it.take(500) },
                        enabled = !saving && !pending,
                        minLines = 2,
                        label = { Text("Reason") },
                    )
                    if (pending) {
                        Text("The previous rejection is not confirmed. Retry safely using the same saved reason.")
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = enabled && !saving && reason.trim().length >= 3,
                    onClick = {
                        saving = true
                        scope.launch {
                            // The confirm button is only enabled when the trimmed reason has at
                            // least 3 characters.
                            try {
                                // A first attempt saves the new id with pending "true" before the
                                // request. If the call fails or the app is interrupted, the same
                                // requestId is sent again.
                                if (!pending) {
                                    requestId = UUID.randomUUID().toString()
                                    JobDrafts.save(
                                        context,
                                        key,
                                        host,
                                        mapOf(
                                            "requestId" to requestId,
                                            "reason" to reason.trim(),
                                            "pending" to "true",
                                        ),
                                    )
                                    pending = true
                                }
                                val response = RetrofitClient.apiService.rejectJob(
                                    "Bearer ${RetrofitClient.authToken}",
                                    job.id,
                                    RejectJobRequest(
                                        requestId = requestId,
                                        expectedVersion = job.assignmentVersion,
                                        reason = reason.trim(),
                                    ),
                                )
                                // Success needs both status "OK" and saved == true; anything else
                                // is an error carrying the server message if one is given.
                                if (response.status != "OK" || response.saved != true) {
                                    throw IllegalStateException(
                                        response.message ?: "Rejection was not confirmed",
                                    )
                                }
                                // The draft is dropped only after confirmation, so every failure
                                // path leaves it pending for a retry.
                                JobDrafts.remove(context, key, host)
                                pending = false
                                open = false
                                onRejected()
                            } catch (caught: CancellationException) {
                                // Cancellation is rethrown so it propagates instead of being shown
                                // as an error.
                                throw caught
                            } catch (caught: Exception) {
                                // pending stays as it was, so after a failed first attempt the
                                // buttons read "Retry rejection".
                                error = jobError(caught)
                            } finally {
                                // Clears saving on success, error and cancellation alike.
                                saving = false
                            }
                        }
                    },
                ) {
                    Text(
                        if (saving) "Confirming…" else if (pending) "Retry rejection" else "Confirm rejection",
                    )
                }
            },
            dismissButton = {
                TextButton(enabled = !saving, onClick = { open = false }) { Text("Cancel") }
            },
        )
    }
}

@Composable
fun RejectionHistory(jobId: String, version: Int) {
    val user = RetrofitClient.currentUser ?: return
    // Other roles see nothing.
    if (user.role !in listOf("CEO", "TEAM_LEAD")) return
    // State is keyed by jobId only, so old rows stay visible while a new version loads.
    var rows by remember(jobId) { mutableStateOf<List<RejectionEntry>>(emptyList()) }
    var error by remember(jobId) { mutableStateOf<String?>(null) }
    // A change of jobId or version cancels the running fetch and starts a new one.
    LaunchedEffect(jobId, version) {
        withContext(Dispatchers.Main) {
            try {
                val response = RetrofitClient.apiService.jobRejections("Bearer ${RetrofitClient.authToken}", jobId)
                // A null list is treated as no rejections.
                rows = response.rejections ?: emptyList()
                error = null
            } catch (caught: CancellationException) {
                throw caught
            } catch (caught: Exception) { error = jobError(caught) }
        }
    }
    // The heading appears only when there are rows; on a failed fetch earlier rows are kept and
    // shown with the error.
    if (rows.isNotEmpty()) {
        Text("Rejection history", style = MaterialTheme.typography.titleSmall)
        // Each entry renders as name · employee id: reason.
        rows.forEach { Text("${it.technicianName} · ${it.employeeId}: ${it.reason}") }
    }
    error?.let { Text("Rejection history: $it") }
}
