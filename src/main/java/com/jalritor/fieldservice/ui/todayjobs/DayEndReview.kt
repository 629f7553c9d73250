/*
 * Shows a dialog that loads the job list when it first appears, keeps only jobs whose technicianId
 * equals the signed-in user's id, and sorts them by status into an active group and a pending
 * group. The load state lives in three remembered values that refresh() resets and its coroutine
 * fills in. The dialog body and the End Duty button read that state on each recomposition. Opening
 * a job, cancelling and ending duty go back to the caller through callbacks, so the dialog itself
 * changes no job.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.jobs.jobError
import com.jalritor.fieldservice.ui.jobs.jobLabel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Read-only end-of-day review of the current technician's jobs before ending duty. */
@Composable
fun DayEndReview(
    onDismiss: () -> Unit,
    onOpenJob: (Job) -> Unit,
    onEndDuty: () -> Unit,
    load: suspend () -> List<Job> = {
        val token = RetrofitClient.authToken ?: throw IllegalStateException("Please log in again")
        val response = RetrofitClient.apiService.listJobs("Bearer $token")
        if (response.status != "OK" || response.jobs == null) throw IllegalStateException("Unable to load jobs")
        response.jobs
    },
) {
    // Read at composition; when there is no current user, End Duty stays disabled whatever the
    // load returns.
    val ownerId = RetrofitClient.currentUser?.id
    val scope = rememberCoroutineScope()
    // Null means not loaded yet or the last load failed, unlike an empty list, which means loaded
    // with no jobs; the job sections and End Duty both need a non-null list.
    var jobs by remember { mutableStateOf<List<Job>?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Ignored while a load is already running; the load itself runs in the composition scope.
    fun refresh() {
        if (isLoading) return
        isLoading = true
        // Clearing the list before loading hides the old groups while the reload runs.
        jobs = null
        loadError = null
        scope.launch {
            try {
                jobs = load().filter { it.technicianId == ownerId }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope, for example when the dialog leaves
                // composition, ends the coroutine instead of being shown as a load error by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                loadError = jobError(e)
            } finally {
                // Runs on success, failure and cancellation, so Refresh becomes usable again after
                // every load attempt.
                isLoading = false
            }
        }
    }

    // The Unit key starts one load when the dialog enters composition, not on each recomposition.
    LaunchedEffect(Unit) { refresh() }

    // Both groups are recomputed from the current list on each recomposition, and a job whose
    // status is in neither list is in neither group. For example, statuses ACCEPTED, POSTPONED and
    // WORK_STARTED give 2 active jobs and 1 pending job.
    val activeJobs = jobs.orEmpty()
        .filter { it.status in listOf("ACCEPTED", "ON_THE_WAY", "WORK_STARTED") }
    val pendingJobs = jobs.orEmpty()
        .filter { it.status in listOf("PENDING", "CONTINUE_NEXT_DAY", "POSTPONED") }

    // After a failed load the list stays null, so only Refresh and Cancel act until a later load
    // succeeds.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onEndDuty,
                enabled = !isLoading && jobs != null && ownerId != null,
            ) { Text("End Duty") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("End Day Review") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
                Text("Review your work before ending duty. No job status changes automatically.")
                if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (jobs != null) {
                    if (activeJobs.isEmpty()) {
                        Text("No accepted, travelling or started jobs need attention. You can end duty.")
                    } else {
                        Text("${activeJobs.size} unfinished job(s) remain assigned. You can end duty without changing their status.")
                        activeJobs.forEach { job ->
                            Text("${job.jobNumber} · ${job.customerName}", style = MaterialTheme.typography.titleSmall)
                            Text(jobLabel(job.status))
                            // Only WORK_STARTED gets the completion hint; ACCEPTED and ON_THE_WAY
                            // share the generic one.
                            Text(
                                if (job.status == "WORK_STARTED") {
                                    "Complete the work, or record a reason using Pending / Continue next day."
                                } else {
                                    "Open this job and follow its next step. Contact your Team Lead if you cannot proceed."
                                },
                            )
                            OutlinedButton(onClick = { onOpenJob(job) }) {
                                Text("Open ${job.jobNumber}")
                            }
                        }
                    }
                    // Shown whenever a list has loaded, including when the count is 0.
                    Text("${pendingJobs.size} postponed, pending or next-day job(s) stay assigned to you. Resume them manually when ready and on duty.")
                    Text("Ending duty stops location sharing after the server confirms. New assignments remain on your jobs list.")
                }
                // Disabled during a load, matching the early return in refresh().
                TextButton(onClick = { refresh() }, enabled = !isLoading) {
                    Text("Refresh")
                }
            }
        },
    )
}
