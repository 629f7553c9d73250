/*
 * Shows customer work approval and SMS update status for a job, and gives CEO and team lead users
 * a panel to review escalated customer approvals and send a recheck. CustomerJobUpdateControls
 * fetches one job's updates once per job id and assignment version and renders the result
 * read-only. CustomerWorkManagementControls loads a management summary when its panel is expanded
 * or refreshed, and opens a dialog for the chosen escalated completion. A shared busy flag
 * disables its buttons while any request runs, and a successful recheck closes the dialog and
 * reloads the summary.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.CustomerJobUpdatesResponse
import com.jalritor.fieldservice.network.CustomerManagementResponse
import com.jalritor.fieldservice.network.CustomerWorkCompletion
import com.jalritor.fieldservice.network.CustomerWorkRecheck
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.RetrofitClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CustomerJobUpdateControls(job: Job) {
    // Keying on job id and assignment version resets the state when either changes, so updates or
    // errors from an earlier job or version are not shown for the new one.
    var updates by remember(job.id, job.assignmentVersion) {
        mutableStateOf<CustomerJobUpdatesResponse?>(null)
    }
    var error by remember(job.id, job.assignmentVersion) { mutableStateOf<String?>(null) }

    // Same keys as the state above, so a key change cancels any running request and fetches again.
    LaunchedEffect(job.id, job.assignmentVersion) {
        try {
            updates = RetrofitClient.apiService.customerJobUpdates(
                "Bearer ${RetrofitClient.authToken}",
                job.id
            )
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so a cancelled fetch ends quietly instead of being shown as
            // an error by the general handler below.
            throw exception
        } catch (exception: Exception) {
            error = exception.jobError()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        updates?.completion?.let { completion ->
            Text("Customer work approval: ${completion.status.jobLabel()}")
            if (completion.status == "ESCALATED") {
                Text("The customer reported an issue. Team Lead and CEO have a recorded escalation.")
            }
        }
        // Shows at most the first four updates, in the order the response lists them; a null list
        // renders nothing.
        updates?.updates.orEmpty().take(4).forEach { update ->
            Text("${update.kind.jobLabel()} SMS: ${update.state.jobLabel()}")
        }
        error?.let { Text(it) }
    }
}

@Composable
fun CustomerWorkManagementControls() {
    // Users without either role get nothing, and the return comes before any state is remembered.
    val role = RetrofitClient.currentUser?.role
    if (role != "CEO" && role != "TEAM_LEAD") return
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    var data by remember { mutableStateOf<CustomerManagementResponse?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<CustomerWorkCompletion?>(null) }
    var reason by rememberSaveable { mutableStateOf("") }
    // Saveable so the reason and request id survive recreation while the dialog is open.
    var requestId by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }

    // busy is cleared in finally on success, failure or cancellation; error is cleared only after
    // a successful load, so an old message stays visible while a reload runs.
    fun load() {
        busy = true
        scope.launch {
            try {
                data = RetrofitClient.apiService.customerWorkManagement(
                    "Bearer ${RetrofitClient.authToken}"
                )
                error = null
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = exception.jobError()
            } finally {
                busy = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each expand triggers a fresh load; collapsing only hides the panel.
        OutlinedButton(
            onClick = { expanded = !expanded; if (expanded) load() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Customer approval issues and SMS")
        }
        if (expanded) {
            // A null summary or missing sms block counts as not ready.
            if (data?.sms?.ready == true) {
                Text("MSG91 sending is configured. Submitted is not confirmed delivery.")
            } else {
                Text("SMS sending is not enabled yet. Provider, templates and public HTTPS approval link must be configured.")
            }
            OutlinedButton(onClick = ::load, enabled = !busy) { Text("Refresh") }
            data?.completions.orEmpty().forEach { completion ->
                Text("${completion.jobNumber} · ${completion.customerName}: ${completion.status.jobLabel()}")
                // Blank or null customer text is skipped rather than shown as an empty line.
                completion.customerIssue?.takeIf { it.isNotBlank() }?.let { Text("Customer: $it") }
                if (completion.status == "ESCALATED") {
                    // Picking a completion clears the reason and starts a new request id, so text
                    // or an id from an earlier dialog is not reused.
                    OutlinedButton(
                        onClick = {
                            selected = completion
                            reason = ""
                            requestId = UUID.randomUUID().toString()
                        },
                        enabled = !busy
                    ) { Text("Record resolution and request recheck") }
                }
            }
            // Lists at most twenty updates in response order.
            data?.updates.orEmpty().take(20).forEach { update ->
                Text(
                    "${update.jobNumber} · ${update.kind.jobLabel()} SMS · " +
                        update.state.jobLabel()
                )
            }
            error?.let { Text(it) }
        }
    }

    // The dialog is shown while a completion is selected; outside taps cannot close it during a
    // request.
    selected?.let { completion ->
        AlertDialog(
            onDismissRequest = { if (!busy) selected = null },
            title = { Text("Resolve customer-reported issue") },
            text = {
                Column {
                    Text(
                        "Record how the issue was resolved. This requests a new customer response; management cannot approve on the customer's behalf."
                    )
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it.take(2_000); requestId = UUID.randomUUID().toString() },
                        label = { Text("Resolution and retest result") },
                        enabled = !busy
                    )
                    error?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // The trimmed reason is sent; the button stays disabled until it
                                // has at least three characters, e.g. "  ok " trims to "ok" (2)
                                // and keeps it disabled. The revision sent is the one from the
                                // loaded summary.
                                RetrofitClient.apiService.customerWorkRecheck(
                                    "Bearer ${RetrofitClient.authToken}",
                                    completion.id.orEmpty(),
                                    CustomerWorkRecheck(
                                        requestId = requestId,
                                        expectedRevision = completion.revision,
                                        reason = reason.trim()
                                    )
                                )
                                // On success the dialog closes and load() takes over busy, which
                                // stays true until that reload finishes.
                                selected = null
                                load()
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                // On failure the dialog stays open with the error, and busy is
                                // cleared here because no reload runs.
                                error = exception.jobError()
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && reason.trim().length >= 3
                ) { Text("Send recheck SMS") }
            },
            dismissButton = {
                TextButton(onClick = { selected = null }, enabled = !busy) { Text("Cancel") }
            }
        )
    }
}
