/*
 * Shows the status-change buttons for a job to the user set as its technician, and sends each
 * change to the server. A button either sends a change at once or opens a dialog that collects an
 * arrival estimate, completion notes, or a reason (plus a date when postponing). The typed text
 * can be kept on the phone as a draft through JobNotes. send builds the request, stores it in
 * ProgressAttempts and posts it. Only on a confirmed reply does it clear the stored attempt and
 * the drafts, refresh notifications and hand the new job to the caller. Reject controls appear for
 * new or postponed jobs.
 */
package com.jalritor.fieldservice.ui.jobs

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.jalritor.fieldservice.StaffNotifications
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobNotes
import com.jalritor.fieldservice.network.JobProgressRequest
import com.jalritor.fieldservice.network.JobUpdateStorageException
import com.jalritor.fieldservice.network.ProgressAttempts
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.captureStatusLocation
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Next steps of a job for its assigned technician or helper. Each update is kept in
 * ProgressAttempts ("owner:jobId", the request's JSON) before it is sent and removed only once the
 * server returns the updated job, so an unconfirmed one is retried with the same requestId here or
 * checked under Saved updates. While one is unconfirmed no other update starts.
 */
@Composable
fun JobProgressControls(job: Job, onJobUpdated: (Job) -> Unit) {
    val context = LocalContext.current
    // Without a logged-in user nothing is drawn.
    val user = RetrofitClient.currentUser ?: return
    // The controls show only to the job's own technician, and only while the job is not completed,
    // closed or cancelled. A job whose technician has been cleared also drops out here.
    if (job.technicianId != user.id || job.status in listOf("COMPLETED", "CLOSED", "CANCELLED")) return
    val server = RetrofitClient.baseUrl
    val key = "${user.id}:${job.id}"
    // Attempts are kept per server, so a different base URL reads a different store. The key ties
    // an attempt to this user and job.
    val prefs = remember(server) { ProgressAttempts.prefs(context, server) }
    // Read once per key and store. The listener below keeps it current after that.
    var saved by remember(key, prefs) { mutableStateOf(prefs.getString(key, null)) }
    // Saved updates may check or remove the attempt meanwhile.
    DisposableEffect(key, prefs) {
        // Any change in the store re-reads this job's key, so a change to another job just reads
        // the same value again.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> saved = prefs.getString(key, null) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    var busy by remember { mutableStateOf(false) }
    // busy and holding are not keyed by job. holding is set by the reject controls and, like busy,
    // disables every progress button.
    var holding by remember { mutableStateOf(false) }
    var message by remember(key) { mutableStateOf<String?>(null) }
    // Dialog state resets when the user or job changes. action is the status whose dialog is open,
    // text holds the ETA minutes, notes or reason, and date holds the postpone date.
    var action by remember(key) { mutableStateOf<String?>(null) }
    var text by remember(key) { mutableStateOf("") }
    var date by remember(key) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The result callback is empty, so after granting the user taps the button again, as the
    // message asks.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    fun send(status: String?, notes: String = "", etaMinutes: Int? = null, postponedUntil: String? = null) {
        // Once an attempt is stored, every call resends it and ignores its arguments. This is how
        // the Retry button's send(null) works, and it is also what a repeated confirm does from a
        // dialog left open after a failure.
        val stored = saved
        // Location permission is needed only to build a new request, since a stored one already
        // carries its captured location.
        if (stored == null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            message = "Allow precise location, then retry the job update."
            permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        // busy disables the buttons and blocks dialog dismissal until the finally block clears it,
        // on success or failure.
        busy = true
        message = null
        scope.launch(Dispatchers.Main) {
            try {
                val token = RetrofitClient.authToken ?: throw IllegalStateException("Please log in again")
                // A stored attempt is resent exactly, with its own requestId and location.
                val request = stored?.let { Gson().fromJson(it, JobProgressRequest::class.java) } ?: JobProgressRequest(
                    requestId = UUID.randomUUID().toString(),
                    expectedStatus = job.status,
                    expectedAssignmentVersion = job.assignmentVersion,
                    status = requireNotNull(status),
                    notes = notes,
                    location = captureStatusLocation(context),
                    postponedUntil = postponedUntil,
                    etaAt = etaMinutes?.let { Instant.now().plus(it.toLong(), ChronoUnit.MINUTES).toString() },
                ).also {
                    val json = Gson().toJson(it)
                    // commit writes synchronously. If the write fails nothing is sent, so no
                    // request leaves the phone without a stored copy.
                    if (!prefs.edit().putString(key, json).commit()) throw JobUpdateStorageException()
                    // Setting saved switches the UI to the unconfirmed-update view and disables
                    // rejecting.
                    saved = json
                }
                val response = RetrofitClient.apiService.updateJobProgress("Bearer $token", job.id, request)
                val updated = response.job
                // A non-OK status or a missing job is treated as an error. The stored attempt
                // stays, so the same request can be retried.
                if (response.status != "OK" || updated == null) {
                    throw IllegalStateException(response.message ?: "The update was not confirmed")
                }
                // Cleared only after confirmation. action = null then closes the dialog.
                prefs.edit().remove(key).commit()
                saved = null
                action = null
                // request.status is used rather than the argument, so a retried attempt clears the
                // drafts of the status it actually sent. A completion clears all job notes, while
                // a pending, next-day or postponed change clears that status's reason.
                when (request.status) {
                    "COMPLETED" -> JobNotes.clear(context, user.id, server, job)
                    "PENDING", "CONTINUE_NEXT_DAY", "POSTPONED" -> JobNotes.clearReason(context, user.id, server, job, request.status)
                }
                // Notifications are reconciled with the confirmed job before the caller receives
                // it.
                StaffNotifications.reconcileJob(context, updated)
                onJobUpdated(updated)
            } catch (e: CancellationException) {
                // Cancellation, such as the composable leaving the screen, is rethrown instead of
                // being shown as an error. finally still resets busy.
                throw e
            } catch (e: Exception) {
                // The error text appears inside the dialog if one is open, otherwise under the
                // buttons.
                message = jobError(e)
            } finally {
                busy = false
            }
        }
    }

    // Prefills the dialog from phone drafts. Completion notes live under "notes", each reason
    // under its status name, and the postpone date under "POSTPONED_DATE", while the arrival field
    // always starts empty. Setting action opens the dialog below.
    fun open(status: String) {
        val drafts = JobNotes.load(context, user.id, server, job)
        text = if (status == "ON_THE_WAY") "" else drafts[if (status == "COMPLETED") "notes" else status].orEmpty()
        date = drafts["POSTPONED_DATE"].orEmpty()
        message = null
        action = status
    }

    // Saves draft values through JobNotes and reports the outcome in message, whether the save
    // succeeded or threw.
    fun keep(values: Map<String, String>) {
        message = try {
            JobNotes.save(context, user.id, server, job, values)
            "Saved on this phone"
        } catch (e: Exception) {
            e.message ?: "Could not save on this phone"
        }
    }

    val enabled = !busy && !holding
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A stored attempt that no longer parses gives null. The text then says "saved attempt"
        // and the Retry button stays disabled.
        val pendingRequest = saved?.let { runCatching { Gson().fromJson(it, JobProgressRequest::class.java) }.getOrNull() }
        if (saved != null) {
            Text("Unconfirmed update: ${pendingRequest?.status?.let(::jobLabel) ?: "saved attempt"}. Retry it exactly, or check it under Saved updates.")
            Button(onClick = { send(null) }, enabled = enabled && pendingRequest != null) { Text("Retry saved update") }
        } else {
            // Buttons follow the job's current status. For example, ACCEPTED offers On the way,
            // which opens the ETA dialog, and Start work, which is sent directly. Statuses not
            // listed get no progress buttons.
            when (job.status) {
                "NEW", "POSTPONED" -> {
                    Button(onClick = { send("ACCEPTED") }, enabled = enabled) { Text("Accept job") }
                    OutlinedButton(onClick = { open("POSTPONED") }, enabled = enabled, content = JobProgressControlsLabels.postponeJobButton)
                }
                "ACCEPTED" -> {
                    Button(onClick = { open("ON_THE_WAY") }, enabled = enabled) { Text("On the way") }
                    OutlinedButton(onClick = { send("WORK_STARTED") }, enabled = enabled) { Text("Start work") }
                }
                "ON_THE_WAY" -> Button(onClick = { send("WORK_STARTED") }, enabled = enabled) { Text("Start work") }
                "WORK_STARTED" -> {
                    Button(onClick = { open("COMPLETED") }, enabled = enabled) { Text("Complete job") }
                    OutlinedButton(onClick = { open("PENDING") }, enabled = enabled, content = JobProgressControlsLabels.markPendingButton)
                    OutlinedButton(onClick = { open("CONTINUE_NEXT_DAY") }, enabled = enabled, content = JobProgressControlsLabels.continueNextDayButton)
                }
                "PENDING", "CONTINUE_NEXT_DAY" -> Button(onClick = { send("WORK_STARTED") }, enabled = enabled) { Text("Resume work") }
            }
        }
        if (job.status in listOf("NEW", "POSTPONED")) {
            // Rejection is offered only for new or postponed jobs, and it is disabled while any
            // attempt is unconfirmed.
            RejectJobControls(
                job = job,
                enabled = !busy && saved == null,
                onHolding = { holding = it },
                onRejected = {
                    scope.launch {
                        // The job leaves this person; the server's copy is taken when it is still
                        // readable, else the local one without its technician.
                        val changed = runCatching {
                            // If this fetch fails or returns no job, the local copy with its
                            // technician fields cleared is used. The ownership check at the top
                            // then hides these controls once the caller passes that job back.
                            RetrofitClient.apiService.job("Bearer ${RetrofitClient.authToken}", job.id).job
                        }.getOrNull() ?: job.copy(technicianId = null, technicianName = null, technicianEmployeeId = null)
                        StaffNotifications.reconcileJob(context, changed)
                        onJobUpdated(changed)
                    }
                },
            )
        }
        // While a dialog is open, the message shows inside it instead.
        if (action == null) message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    action?.let { status ->
        val eta = text.toIntOrNull()
        // The ETA must be 1 to 480 minutes, so "45" passes while "0" and "600" fail. A postpone
        // needs a reason and a date that LocalDate.parse accepts in year-month-day form, which
        // fits the ten-character cap. Other statuses need non-blank text.
        val valid = when (status) {
            "ON_THE_WAY" -> eta != null && eta in 1..480
            "POSTPONED" -> text.isNotBlank() && runCatching { LocalDate.parse(date.trim()) }.isSuccess
            else -> text.isNotBlank()
        }
        // Outside taps cannot close the dialog during a send. On success send clears action, and
        // on failure the dialog stays open showing the error.
        AlertDialog(
            onDismissRequest = { if (!busy) action = null },
            title = { Text(jobLabel(status)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The arrival input keeps only digits, at most three of them, so values stay
                    // below 1000 before the range check.
                    when (status) {
                        "ON_THE_WAY" -> OutlinedTextField(
                            value = text,
                            onValueChange = { text = it.filter(Char::isDigit).take(3) },
                            label = JobProgressControlsLabels.expectedArrivalLabel,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            enabled = !busy,
                        )
                        "COMPLETED" -> {
                            // Notes and reasons are capped at 2000 characters as they are typed.
                            OutlinedTextField(
                                value = text, onValueChange = { text = it.take(2000) }, minLines = 3,
                                label = JobProgressControlsLabels.workCompletedLabel, enabled = !busy,
                            )
                            // Stored under "notes", the key that open reads back for a completion.
                            TextButton(onClick = { keep(mapOf("notes" to text)) }, enabled = !busy, content = JobProgressControlsLabels.saveWorkNotesButton)
                        }
                        else -> {
                            OutlinedTextField(
                                value = text, onValueChange = { text = it.take(2000) }, minLines = 2,
                                label = JobProgressControlsLabels.reasonLabel, enabled = !busy,
                            )
                            if (status == "POSTPONED") {
                                OutlinedTextField(
                                    value = date, onValueChange = { date = it.take(10) },
                                    label = JobProgressControlsLabels.dateLabel, enabled = !busy,
                                )
                            }
                            // Saves the reason under its status name and, for a postpone, the date
                            // as well, matching what open restores.
                            TextButton(
                                onClick = { keep(mapOf(status to text) + if (status == "POSTPONED") mapOf("POSTPONED_DATE" to date) else emptyMap()) },
                                enabled = !busy,
                                content = JobProgressControlsLabels.saveReasonButton,
                            )
                        }
                    }
                    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        when (status) {
                            "ON_THE_WAY" -> send(status, etaMinutes = eta)
                            "POSTPONED" -> send(status, notes = text.trim(), postponedUntil = date.trim())
                            else -> send(status, notes = text.trim())
                        }
                    },
                    enabled = valid && enabled,
                    content = JobProgressControlsLabels.confirmButton,
                )
            },
            dismissButton = { TextButton(onClick = { action = null }, enabled = !busy, content = JobProgressControlsLabels.cancelButton) },
        )
    }
}
