/*
 * Shows a collapsible panel for skill confirmation that behaves differently for managers and for
 * employees. CEO and TEAM_LEAD users review pending skill requests from other employees. Field
 * technicians and helpers see their approved skills, pick skills to submit, or withdraw a pending
 * request. All UI state lives in remembered MutableState holders that both this composable and the
 * launched action helpers write. The shared busy flag is set before each network call so that
 * controls disable, and load fills the lists whenever the panel opens or is refreshed.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalritor.fieldservice.network.OwnSkillsResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SkillRequestItem
import com.jalritor.fieldservice.ui.jobs.jobError

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** Shared employee-submission and manager-review panel for a user's skill-dispatch eligibility. */
@Composable
fun SkillControls() {
    // Any other role, or no signed-in user, returns before anything is remembered, so nothing at
    // all is drawn.
    val role = RetrofitClient.currentUser?.role
    if (role !in listOf("CEO", "TEAM_LEAD", "FIELD_TECHNICIAN", "HELPER")) return
    val isManager = role == "CEO" || role == "TEAM_LEAD"
    // Stays collapsed on first composition, so no network call happens until the user opens the
    // panel.
    var expanded by remember { mutableStateOf(false) }
    // The states are also handed to the action helpers (proposeSkill, withdrawSkill, approveSkill,
    // rejectSkillRequest), which write them directly.
    val ownState = remember { mutableStateOf<OwnSkillsResponse?>(null) }
    // Each holder is kept as a State object for passing to the helpers and is also exposed as a
    // delegated local for reading and writing in the UI.
    var own by ownState
    val requestsState = remember { mutableStateOf<List<SkillRequestItem>>(emptyList()) }
    var requests by requestsState
    val chosenState = remember { mutableStateOf(setOf<String>()) }
    var chosen by chosenState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val reviewState = remember { mutableStateOf<SkillRequestItem?>(null) }
    var review by reviewState
    val reviewNoteState = remember { mutableStateOf("") }
    var reviewNote by reviewNoteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val scope = rememberCoroutineScope()

    // The busy guard stops a second load from starting while one is running. Busy is set before
    // the launch, so the Refresh button disables in the same frame. On success the message is
    // cleared. Cancellation is rethrown so that a scope cancelled when the composable leaves is
    // not shown as an error. Finally always clears busy, even after a failure.
    fun refresh() {
        if (busy) return
        busy = true
        scope.launch {
            try {
                // The lambdas write the delegated locals, so load never needs to know which state
                // types the caller uses.
                load(isManager, { requests = it }, { own = it }, { chosen = it })
                message = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = jobError(e)
            } finally {
                busy = false
            }
        }
    }

    Column {
        // A refresh is triggered only when the panel opens, not when it closes, so each reopening
        // reloads fresh data.
        OutlinedButton(
            onClick = {
                expanded = !expanded
                if (expanded) refresh()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (isManager) "Confirm employee skills" else "My skills & confirmation") }
        if (expanded) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Shows progress for loads and for every action, since they all share the one
                    // busy flag.
                    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    if (!isManager) {
                        // With no approved skills, joinToString gives an empty string, and ifBlank
                        // swaps in the waiting notice.
                        Text("Approved: ${own?.approved.orEmpty().joinToString { it.name }.ifBlank { "None. Automatic assignment waits for confirmation." }}")
                        // Only the first PENDING request counts. While one exists, the selection
                        // form is replaced by the withdraw option.
                        val pending = own?.requests.orEmpty().firstOrNull { it.status == "PENDING" }
                        if (pending != null) {
                            Text("Your skill request is awaiting CEO or Team Lead confirmation.")
                            // Busy is set before launching, so the button disables at once and
                            // cannot start a second withdrawal.
                            TextButton(
                                onClick = {
                                    busy = true
                                    scope.launch { withdrawSkill(pending, isManager, requestsState, ownState, chosenState, messageState, busyState) }
                                },
                                enabled = !busy,
                            ) { withdrawRequestButton() }
                        } else {
                            Text(
                                if (role == "HELPER") "Choose only basic services you can perform."
                                else "Choose the skills you can perform. Management confirmation is required."
                            )
                            // Chosen is seeded by load with the approved skill ids, so the
                            // approved skills start out checked. Each toggle adds or removes one
                            // id from the set.
                            own?.skills.orEmpty().forEach { skill ->
                                Row { Checkbox(chosen.contains(skill.id), { checked -> chosen = if (checked) chosen + skill.id else chosen - skill.id }, enabled = !busy); Text(skill.name, modifier = Modifier.padding(top = 12.dp)) }
                            }
                            // Input is cut to 500 characters. A paste of 600 characters keeps only
                            // the first 500.
                            OutlinedTextField(value = note, onValueChange = { note = it.take(500) }, enabled = !busy, label = experienceNoteLabel)
                            // Submitting needs at least one checked skill and no operation in
                            // progress.
                            Button(
                                onClick = {
                                    busy = true
                                    scope.launch { proposeSkill(isManager, requestsState, ownState, chosenState, noteState, messageState, busyState) }
                                },
                                enabled = !busy && chosen.isNotEmpty(),
                            ) { submitSkillsButton() }
                        }
                        // Latest three reviewed requests with their outcome.
                        own?.requests.orEmpty().filter { it.status != "PENDING" }.take(3).forEach { past ->
                            Text("${past.status?.lowercase(Locale.ROOT)?.replaceFirstChar { it.uppercase(Locale.ROOT) }}: ${past.reviewReason ?: past.note ?: ""}")
                        }
                    } else {
                        // Managers get the review list instead of their own skill form.
                        Text("Review actual qualifications. Only confirmed skills count for automatic assignment.")
                        // The empty notice is hidden while busy, so it does not flash during a
                        // load that may still return requests.
                        if (!busy && requests.isEmpty()) Text("No skill requests awaiting review.")
                        requests.forEach { skillRequest ->
                            Text("${skillRequest.employeeName} · ${skillRequest.employeeId}", style = MaterialTheme.typography.titleSmall)
                            Text(skillRequest.skills.orEmpty().joinToString { it.name })
                            skillRequest.note?.takeIf(String::isNotBlank)?.let { Text(it) }
                            // The note is cleared on each opening, so a reason typed for a
                            // previous request does not carry over.
                            OutlinedButton(onClick = { review = skillRequest; reviewNote = "" }, enabled = !busy) { reviewSkillsButton() }
                        }
                    }
                    // Shows errors from refresh and any message the helpers write.
                    message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                    // Disabled while busy, which matches the guard inside refresh.
                    TextButton(onClick = { refresh() }, enabled = !busy) { refreshSkillsButton() }
                }
            }
        }
    }
    // The dialog shows whenever review holds a request. It cannot be dismissed while busy. Approve
    // and reject both need a trimmed note of at least three characters: " ok " trims to "ok",
    // which has length 2, so both buttons stay disabled.
    review?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!busy) review = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch { approveSkill(item, reviewNoteState, reviewState, isManager, requestsState, ownState, chosenState, messageState, busyState) }
                    },
                    enabled = !busy && reviewNote.trim().length >= 3,
                ) { approveButton() }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch { rejectSkillRequest(item, reviewNoteState, reviewState, isManager, requestsState, ownState, chosenState, messageState, busyState) }
                    },
                    enabled = !busy && reviewNote.trim().length >= 3,
                ) { rejectRequestButton() }
            },
            title = { Text("Confirm ${item.employeeName}’s skills") },
            text = {
                Column {
                    // Lists the requested skill names so the reviewer sees what they are
                    // confirming.
                    Text(item.skills.orEmpty().joinToString { it.name })
                    // The review reason has the same 500-character cap as the employee note.
                    OutlinedTextField(value = reviewNote, onValueChange = { reviewNote = it.take(500) }, enabled = !busy, label = reviewReasonLabel)
                    // Repeats the shared message inside the dialog, because the panel text behind
                    // it may be hidden.
                    message?.let { Text(it) }
                }
            },
        )
    }
}

/**
 * Fetches the request list for managers or the user's own skills for everyone else, and passes the
 * results out through the setters. Exceptions from the API calls are not caught here. They reach
 * the caller, which is refresh or a helper through loadSkills.
 */
private suspend fun load(
    isManager: Boolean,
    setRequests: (List<SkillRequestItem>) -> Unit,
    setOwn: (OwnSkillsResponse?) -> Unit,
    setChosen: (Set<String>) -> Unit,
) {
    // The bearer header is built on every call from the token held at that moment.
    val auth = "Bearer ${RetrofitClient.authToken}"
    val api = RetrofitClient.apiService
    // A null request list becomes empty, so the manager view shows its "no requests" notice.
    if (isManager) setRequests(api.skillRequests(auth).requests.orEmpty())
    else {
        val current = api.ownSkills(auth)
        setOwn(current)
        // The selection is reset to the approved ids. For example, approved skills with ids "a"
        // and "b" give chosen = {"a", "b"}, which replaces any unsaved ticks.
        setChosen(current.approved.orEmpty().map { it.id }.toSet())
    }
}

/** MutableState form of [load], used by the action helpers after a successful call. */
internal suspend fun loadSkills(
    manager: Boolean,
    requests: MutableState<List<SkillRequestItem>>,
    own: MutableState<OwnSkillsResponse?>,
    chosen: MutableState<Set<String>>,
) = load(manager, { requests.value = it }, { own.value = it }, { chosen.value = it })
