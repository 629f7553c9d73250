/*
 * Shows a dialog for assigning or reassigning a job. The manager picks a mode (Team Lead,
 * automatic or manual), a person for the non-automatic modes and a reason; for Site Visits there
 * is also a switch to approve a field technician. Opening the dialog fetches the eligible team
 * leads and technicians. Submitting validates the form, builds a request with a fresh request id
 * and the job's assignment version, saves it through ManagerAttempts and then sends it. A request
 * whose result is not confirmed stays staged, so Retry resends it unchanged, and the optional
 * assign function replaces the network call when given.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.jalritor.fieldservice.StaffNotifications
import com.jalritor.fieldservice.network.AssignJobRequest
import com.jalritor.fieldservice.network.CreateJobResponse
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobOptionsResponse
import com.jalritor.fieldservice.network.ManagerAttempt
import com.jalritor.fieldservice.network.ManagerAttempts
import com.jalritor.fieldservice.network.RetrofitClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Dropdown picker over (id, label) pairs. The button shows the label whose id equals selected, or
 * a prompt when no pair matches. Choosing an item closes the menu and passes only its id to
 * onSelect.
 */
@Composable
private fun AssignmentChoice(
    selected: String,
    choices: List<Pair<String, String>>,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Each picker instance keeps its own expanded flag, so the mode picker and the person picker
    // open independently.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(choices.firstOrNull { it.first == selected }?.second ?: "Choose a person")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            choices.forEach { (id, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { expanded = false; onSelect(id) })
            }
        }
    }
}

@Composable
fun AssignJobDialog(
    job: Job,
    onDismiss: () -> Unit,
    onDone: (Job, String) -> Unit,
    assign: (suspend (String, AssignJobRequest) -> CreateJobResponse)? = null,
) {
    // Context, owner and server are read once and passed to every ManagerAttempts save and remove
    // call. Owner becomes an empty string when no user is set.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = RetrofitClient.currentUser?.id.orEmpty()
    val server = RetrofitClient.baseUrl
    val isSiteVisit = job.jobType == "SITE_VISIT"
    // The starting mode is keyed on job.id. A Site Visit without stored technician approval starts
    // in TEAM_LEAD, and every other job starts in AUTOMATIC.
    var mode by remember(job.id) {
        mutableStateOf(
            if (isSiteVisit && !job.siteVisitTechnicianApproved) "TEAM_LEAD"
            else "AUTOMATIC"
        )
    }
    var personId by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // The switch starts from the job's stored approval, so an already approved Site Visit opens
    // with it on.
    var approved by remember { mutableStateOf(job.siteVisitTechnicianApproved) }
    var options by remember { mutableStateOf<JobOptionsResponse?>(null) }
    var busy by remember { mutableStateOf(false) }
    var fetching by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds a request that was sent but whose result was not confirmed. While it is set, canEdit
    // is false, which locks the form, and submit resends this exact object.
    var pending by remember { mutableStateOf<AssignJobRequest?>(null) }
    val canEdit = !busy && pending == null

    // The missing-token case is thrown as an exception so it reaches the same error path as a
    // network failure. The fetching flag drives the "Loading people…" text and disables Refresh
    // while a fetch is running.
    fun load() {
        scope.launch {
            fetching = true
            try {
                val token = RetrofitClient.authToken ?: throw IllegalStateException("Login required")
                options = RetrofitClient.apiService.jobOptions("Bearer $token")
            } catch (e: Exception) {
                // Cancellation is rethrown rather than shown to the user as an error.
                if (e is CancellationException) throw e
                error = jobError(e)
            } finally {
                fetching = false
            }
        }
    }
    // Options are fetched once for each job id shown.
    LaunchedEffect(job.id) { load() }

    fun submit() {
        // Ignores taps while a request is in flight.
        if (busy) return
        val token = RetrofitClient.authToken
        // A token is required only when no assign function was injected, because only the Retrofit
        // path uses it.
        if (token.isNullOrBlank() && assign == null) {
            error = "Please log in again."
            return
        }
        val trimmedReason = reason.trim()
        val staged = pending
        if (staged == null) {
            // The reason is checked after trimming and must be 3 to 500 characters long. For
            // example, "  ok " trims to "ok", which is 2 characters, and is rejected.
            if (trimmedReason.length !in 3..500) {
                error = "Enter a reason for this assignment change."
                return
            }
            if (mode != "AUTOMATIC" && personId.isBlank()) {
                error = "Choose a person."
                return
            }
            // A Site Visit sent to a technician, in AUTOMATIC or MANUAL mode, needs the approval
            // switch on.
            if (isSiteVisit &&
                mode != "TEAM_LEAD" &&
                !approved
            ) {
                error = "Approve field technician participation for this Site Visit first."
                return
            }
        }
        // A staged request is reused as is, keeping its requestId and version. For example, the
        // first Apply creates request X and an unconfirmed result leaves pending = X, so Retry
        // sends X again and the fields are not rebuilt.
        val request = staged ?: AssignJobRequest(
            UUID.randomUUID().toString(),
            job.assignmentVersion,
            mode,
            if (mode == "AUTOMATIC") null else personId,
            trimmedReason,
            // Technician approval is only sent for Site Visits outside TEAM_LEAD mode,
            // and only when the explicit switch is on.
            isSiteVisit && mode != "TEAM_LEAD" && approved,
        )
        // Pending is set before the coroutine starts, so the form locks at once and the request
        // stays staged whatever the outcome.
        pending = request
        busy = true
        error = null
        scope.launch {
            try {
                // The attempt is saved before the call. It is removed only on an OK response with
                // a job or on HTTP 400, so any other outcome leaves the saved record in place.
                ManagerAttempts.save(
                    context,
                    owner,
                    ManagerAttempt(
                        "ASSIGN",
                        request.requestId,
                        job.id,
                        job.customerName,
                        Gson().toJson(request),
                    ),
                    server,
                )
                // The injected assign function is used when it is non-null; otherwise the Retrofit
                // call is made with the bearer token.
                val response = assign?.invoke(job.id, request)
                    ?: RetrofitClient.apiService.assignJob("Bearer $token", job.id, request)
                val resultJob = response.job
                // Success needs both status "OK" and a returned job. An OK response without a job
                // counts as unconfirmed and leaves pending set.
                if (response.status == "OK" && resultJob != null) {
                    ManagerAttempts.remove(
                        context, owner, "ASSIGN", request.requestId, server
                    )
                    // Notifications are reconciled with the updated job before the caller receives
                    // it through onDone.
                    StaffNotifications.reconcileJob(context, resultJob)
                    onDone(resultJob, response.message ?: "Assignment updated")
                } else {
                    // Preserve the staged request for an exact retry. Never mutate it.
                    error = response.message
                        ?: "Assignment not confirmed. Retry the same request."
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = jobError(e)
                // Do not discard or mutate the request on a possibly delivered mutation.
                if (e is HttpException && e.code() == 400) {
                    ManagerAttempts.remove(
                        context, owner, "ASSIGN", request.requestId, server
                    )
                    pending = null
                }
                // Any other failure keeps the same request for retry.
            } finally {
                // Busy is cleared on every outcome, which enables the confirm button again as
                // Apply or Retry.
                busy = false
            }
        }
    }

    // Neither an outside tap nor Cancel closes the dialog while a request is in flight.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (job.technicianId == null) "Assign job" else "Reassign job") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(job.customerName + " · " + job.serviceCategory)
                Text(job.technicianName?.let { "Currently assigned to $it" } ?: "Currently unassigned")
                if (isSiteVisit) Text(
                    "Site Visits belong to Team Leads unless a Team Lead or CEO permits a field technician."
                )
                AssignmentChoice(
                    mode,
                    buildList {
                        if (isSiteVisit) add("TEAM_LEAD" to "Assign to a Team Lead")
                        add("AUTOMATIC" to "Automatic — nearest available technician")
                        add("MANUAL" to "Manual — choose a technician")
                    },
                    canEdit,
                ) { mode = it; personId = "" }
                // The switch appears under the same condition that submit checks and that sets the
                // approval field in the request.
                if (isSiteVisit && mode != "TEAM_LEAD") {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                        Text(
                            "Approve a field technician for this Site Visit",
                            Modifier.weight(1f),
                        )
                        Switch(
                            approved,
                            { approved = it },
                            enabled = canEdit,
                        )
                    }
                    Text("Your approval and the reason below will be recorded.")
                }
                if (mode == "AUTOMATIC") {
                    Text("Requires an available, on-duty technician with a location from the last five minutes. If none qualifies, the current assignment is kept.")
                } else {
                    // The person list shows team leads for TEAM_LEAD and technicians for MANUAL.
                    // It is empty until options have loaded.
                    val eligible = when (mode) {
                        "TEAM_LEAD" -> options?.teamLeads
                        else -> options?.technicians
                    }.orEmpty()
                    AssignmentChoice(
                        personId,
                        eligible.map {
                            // Each label combines the name and employee id, for example "Name
                            // (E12)", while the id is what gets stored in personId.
                            it.id to "${it.name} (${it.employeeId})"
                        },
                        canEdit,
                        { personId = it },
                    )
                    // When the list is empty, the message tells a running fetch apart from a
                    // finished fetch that found nobody.
                    if (eligible.isEmpty()) Text(if (fetching) "Loading people…" else "No eligible people found.")
                    if (mode == "MANUAL") Text("Manual selection still requires the technician to be available and on duty; a recent location is not required.")
                    // Refresh reruns load. It is disabled while the form is locked or a fetch is
                    // running.
                    TextButton({ load() }, enabled = canEdit && !fetching) { Text("Refresh options") }
                }
                OutlinedTextField(
                    reason,
                    { reason = it },
                    label = { Text("Reason (sent once and stored with the assignment)") },
                    enabled = canEdit,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // This notice appears after an attempt has finished without confirmation and the
                // request is still staged.
                if (pending != null && !busy) Text(
                    "The result is uncertain. Retry uses the same request to avoid a second assignment change."
                )
            }
        },
        confirmButton = {
            TextButton({ submit() }, enabled = !busy) {
                // The label tracks state: Applying while in flight, Retry while a request is
                // staged, and Apply otherwise.
                Text(if (busy) "Applying…" else if (pending != null) "Retry" else "Apply assignment")
            }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Cancel") } },
    )
}
