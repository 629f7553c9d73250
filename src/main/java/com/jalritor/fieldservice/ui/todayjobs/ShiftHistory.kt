/*
 * Shows a dialog listing shift overtime approvals fetched from the server, loading once when it
 * opens and again on Refresh. ShiftHistory keeps the entries, busy and error values as remembered
 * state and hands them to refresh, which clears them, runs load in the composition's coroutine
 * scope, and stores either the list or a message from jobError. The default load throws with a
 * message when no auth token is stored, or unless the response status is "OK" and its extensions
 * list is non-null.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.ShiftApproval
import com.jalritor.fieldservice.ui.jobs.jobError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ShiftHistory(
    onDismiss: () -> Unit,
    load: suspend () -> List<ShiftApproval> = {
        val token = RetrofitClient.authToken ?: error("Please log in again")
        val response = RetrofitClient.apiService.shiftExtensions("Bearer $token")
        response.extensions.takeIf { response.status == "OK" && it != null }
            ?: error("Unable to load approvals")
    }
) {
    val scope = rememberCoroutineScope()
    // Null means "not loaded yet or loading", which keeps the "No overtime approvals found" line
    // hidden until a real empty list arrives.
    val entries = remember { mutableStateOf<List<ShiftApproval>?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The Unit key runs the first load once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refresh(scope, busy, error, entries, load)
    }

    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onClick = onDismiss) { Text("Close") }
    }, title = { Text("Shift history") }, text = {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "An approval allows duty during its time window. " +
                    "The technician must tap Refresh duty time while sharing, or Start duty, to apply the approved end time."
            )

            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (entries.value?.isEmpty() == true) Text("No overtime approvals found.")

            (entries.value ?: emptyList()).forEach { approval ->
                HorizontalDivider()
                Text(approval.technicianName, style = MaterialTheme.typography.titleSmall)
                Text(
                    "From ${timeLabel(approval.startsAt)}\n" +
                        "Until ${timeLabel(approval.endsAt)}"
                )
                Text("Approved by: ${approval.approvedByName ?: "Not recorded"}")
                Text("Reason: ${approval.reason ?: "Not recorded"}")
                // A revocation time is shown in the error colour only when revokedAt is non-null.
                approval.revokedAt?.let { Text("Revoked: ${timeLabel(it)}", color = MaterialTheme.colorScheme.error) }
            }

            // The note appears only when exactly 100 entries arrive; 99 or 101 shows nothing.
            if (entries.value?.size == 100) {
                Text("Showing the latest 100 approvals by end time.")
            }

            TextButton(
                onClick = { refresh(scope, busy, error, entries, load) },
                enabled = !busy.value
            ) { Text("Refresh") }
        }
    })
}

private fun refresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    entries: MutableState<List<ShiftApproval>?>,
    load: suspend () -> List<ShiftApproval>
) {
    // This guard stops overlapping loads even though the button is disabled while busy, because
    // the initial LaunchedEffect call goes through here too.
    if (busy.value) return
    busy.value = true
    error.value = null
    // Clearing entries hides the previous list while the new load runs.
    entries.value = null
    scope.launch {
        try {
            entries.value = load()
        } catch (throwable: Exception) {
            // Cancellation is rethrown so that leaving the dialog ends the coroutine quietly
            // instead of showing an error.
            if (throwable is CancellationException) throw throwable
            error.value = jobError(throwable)
        } finally {
            // Runs on success, failure and cancellation alike, so Refresh is always re-enabled
            // afterwards.
            busy.value = false
        }
    }
}
