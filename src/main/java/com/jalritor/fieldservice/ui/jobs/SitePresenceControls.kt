/*
 * Renders two Compose panels for site presence on a job. SitePresenceControls is for the assigned
 * technician while the job is in WORK_STARTED: it loads the visit's presence state from
 * sitePresence on entry and on Refresh, and lets the technician send a departure reason through
 * submitSiteLeave. SiteManagementControls is for CEO and TEAM_LEAD roles: it loads pending
 * requests and alerts from siteReviews when expanded, and posts approve or reject decisions
 * through reviewSiteLeave, then reloads. In each panel, a busy flag disables controls while a call
 * runs, and an error string shows the last failure as formatted by jobError.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SiteLeaveEntry
import com.jalritor.fieldservice.network.SiteLeaveRequest
import com.jalritor.fieldservice.network.SitePresenceResponse
import com.jalritor.fieldservice.network.SiteReviewResponse
import com.jalritor.fieldservice.network.SkillReview
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException

@Composable
fun SitePresenceControls(job: Job) {
    // Nothing is rendered with no signed-in user, or when the job belongs to another technician or
    // is not in WORK_STARTED.
    val currentUser = RetrofitClient.currentUser ?: return
    if (job.technicianId != currentUser.id || job.status != "WORK_STARTED") {
        return
    }

    val scope = rememberCoroutineScope()
    // Keyed on job id and assignment version, so a reassignment drops the old response and shows
    // no entry until the reload below finishes.
    val presence = remember(job.id, job.assignmentVersion) {
        mutableStateOf<SitePresenceResponse?>(null)
    }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Saved across recreation but keyed on user, server base URL, job and version, so a typed
    // reason is not carried over to another account, server or assignment.
    val reason = rememberSaveable(
        currentUser.id,
        RetrofitClient.baseUrl,
        job.id,
        job.assignmentVersion
    ) { mutableStateOf("") }
    // Passed to submitSiteLeave with the reason. It stays the same while the text is unchanged, so
    // resubmitting identical text reuses it; any edit replaces it.
    val requestId = rememberSaveable(
        currentUser.id,
        RetrofitClient.baseUrl,
        job.id,
        job.assignmentVersion
    ) { mutableStateOf(UUID.randomUUID().toString()) }

    // Throws on network or HTTP failure; every caller catches and turns the failure into the error
    // text.
    suspend fun loadPresence() {
        val api = RetrofitClient.apiService
        presence.value = api.sitePresence("Bearer ${RetrofitClient.authToken}", job.id)
    }

    // Runs on first composition and again when id or version change, cancelling the previous run.
    // Cancellation is rethrown so that leaving the screen is not shown as an error.
    LaunchedEffect(job.id, job.assignmentVersion) {
        try { loadPresence() } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            error.value = jobError(failure)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Site boundary: 100 metres. Keep precise background location sharing active.")

        val entry = presence.value?.presence
        if (entry != null) {
            Text("Site verification: ${entry.state.jobLabel()}")
            if (entry.leaveApproved) {
                Text("Departure approved for this visit. Mark work pending or continue next day before leaving. Approval expires after two hours; resume requires a new onsite check.")
            } else {
                Text("Complete the work onsite, or obtain CEO / Team Lead permission before pausing and leaving. An unapproved departure remains recorded.")
            }

            val requests = presence.value?.requests.orEmpty()
            // A single PENDING request among the returned ones is enough to hide the request form.
            val pending = requests.any { it.status == "PENDING" }
            if (pending) Text("Departure request awaiting management approval.")

            // The form appears only with no pending request, no approval and an open visit
            // (endedAt still null).
            if (!pending && !entry.leaveApproved && entry.endedAt == null) {
                OutlinedTextField(
                    value = reason.value,
                    onValueChange = {
                        reason.value = it.take(500)
                        requestId.value = UUID.randomUUID().toString()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Permission reason") },
                    enabled = !busy.value
                )
                // Enabled only for a trimmed reason of at least three characters; "ok " trims to
                // "ok" (two), so the button stays disabled.
                OutlinedButton(
                    onClick = {
                        busy.value = true
                        // Sent as the declared SiteLeaveRequest for this job's visit; the reload
                        // after success makes the new pending request appear, which hides the form.
                        scope.launch { submitSiteLeave(job, entry, requestId, reason, presence, error, busy) }
                    },
                    enabled = !busy.value && reason.value.trim().length >= 3
                ) { Text("Request permission to leave") }
            }

            // Lists at most the first three requests in server order, with management's reply when
            // one exists.
            requests.take(3).forEach { request ->
                Text("${(request.status ?: "").jobLabel()}: ${request.reason}")
                request.reviewReason?.let { Text("Management: $it") }
            }
        }

        // The error is cleared only after a successful reload. The finally block re-enables
        // controls whether the reload succeeds or fails.
        OutlinedButton(
            enabled = !busy.value,
            onClick = {
                busy.value = true
                scope.launch {
                    try {
                        loadPresence()
                        error.value = null
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (failure: Exception) {
                        error.value = jobError(failure)
                    } finally {
                        busy.value = false
                    }
                }
            }
        ) { Text("Refresh site state") }

        error.value?.let { Text(it) }
    }
}

@Composable
fun SiteManagementControls() {
    val user = RetrofitClient.currentUser
    // A null user gives a null role, which is not in the set, so the panel is hidden.
    if (user?.role !in setOf("CEO", "TEAM_LEAD")) return

    val scope = rememberCoroutineScope()
    val expanded = remember { mutableStateOf(false) }
    val review = remember { mutableStateOf<SiteReviewResponse?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the review dialog below. Picking a request also clears any earlier
    // decision reason.
    val decisionRequest = remember { mutableStateOf<SiteLeaveEntry?>(null) }
    val decisionReason = remember { mutableStateOf("") }

    // Sets busy before launching, so buttons disable at once, not only when the coroutine starts.
    fun load() {
        busy.value = true
        scope.launch {
            try {
                val api = RetrofitClient.apiService
                review.value = api.siteReviews("Bearer ${RetrofitClient.authToken}")
                error.value = null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                error.value = jobError(failure)
            } finally {
                busy.value = false
            }
        }
    }

    // On success it closes the dialog and calls load, which keeps busy set until the list is
    // fetched again. On failure it clears busy itself, and the dialog stays open with the error
    // shown inside it.
    fun decide(request: SiteLeaveEntry, decision: String) {
        busy.value = true
        scope.launch {
            try {
                val api = RetrofitClient.apiService
                api.reviewSiteLeave(
                    token = "Bearer ${RetrofitClient.authToken}",
                    id = request.id,
                    request = SkillReview(decision, decisionReason.value.trim())
                )
                decisionRequest.value = null
                load()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                error.value = jobError(failure)
                busy.value = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Loads only when opening; collapsing keeps the last response for the next expand.
        OutlinedButton(
            onClick = {
                expanded.value = !expanded.value
                if (expanded.value) load()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Site alerts and requests") }

        if (expanded.value) {
            Text("A departure alert records observed movement. Missing or inaccurate GPS is shown as unverified, not proof of departure.")
            OutlinedButton(
                enabled = !busy.value,
                onClick = { load() }
            ) { Text("Refresh") }
            val content = review.value
            // Hidden while a load runs, so the empty message does not flash before the first
            // response. It also shows after a failed first load, since content stays null.
            if (!busy.value && content?.requests.orEmpty().isEmpty()) {
                Text("No departure requests awaiting review.")
            }
            content?.requests.orEmpty().forEach { request ->
                Text("${request.employeeName} · ${request.employeeId} · ${request.jobNumber}")
                Text(request.reason)
                OutlinedButton(
                    onClick = {
                        decisionRequest.value = request
                        decisionReason.value = ""
                    },
                    enabled = !busy.value
                ) { Text("Review request") }
            }
            // Alerts are listed after requests and cannot be acted on here; each shows its
            // recorded kind next to the current site state.
            content?.alerts.orEmpty().forEach { alert ->
                Text("${alert.employeeName} · ${alert.jobNumber}: ${alert.kind.jobLabel()}")
                Text("Recorded ${alert.createdAt} · Current site state: ${alert.currentState.jobLabel()}")
            }
            error.value?.let { Text(it) }
        }
    }

    // The dialog sits outside the expandable column but can only open from a request listed inside
    // it.
    val requestToReview = decisionRequest.value
    if (requestToReview != null) {
        AlertDialog(
            // The dialog cannot be dismissed while a decision is being submitted.
            onDismissRequest = { if (!busy.value) decisionRequest.value = null },
            title = { Text("Review departure request") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${requestToReview.employeeName} · ${requestToReview.jobNumber}")
                    Text(requestToReview.reason)
                    Text("Approval is limited to this visit for two hours. It does not approve remote work or remove earlier departure alerts.")
                    OutlinedTextField(
                        value = decisionReason.value,
                        onValueChange = { decisionReason.value = it.take(500) },
                        label = { Text("Decision reason") },
                        enabled = !busy.value
                    )
                    error.value?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { decide(requestToReview, "APPROVED") },
                    enabled = !busy.value && decisionReason.value.trim().length >= 3
                ) { Text("Approve this visit") }
            },
            dismissButton = {
                Row {
                    TextButton(
                        onClick = { decide(requestToReview, "REJECTED") },
                        enabled = !busy.value && decisionReason.value.trim().length >= 3
                    ) { Text("Reject") }
                    TextButton(
                        onClick = { decisionRequest.value = null },
                        enabled = !busy.value
                    ) { Text("Cancel") }
                }
            }
        )
    }
}
