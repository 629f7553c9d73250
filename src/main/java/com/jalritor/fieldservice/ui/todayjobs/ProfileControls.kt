/*
 * Shows the signed-in worker's profile, lets field roles switch their own availability, and gives
 * a collapsible team list where a shift extension can be approved in a dialog. ProfileControls
 * loads once when first composed through refresh, which can post an availability change before it
 * reloads the profile. One busy flag blocks overlapping calls and disables the buttons meanwhile.
 * TeamControls fetches the team each time it is expanded or refreshed, and passes its dialog state
 * holders to extendTeamShift so that coroutine can update them. timeLabel formats server
 * timestamps for both views.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.ActionResponse
import com.jalritor.fieldservice.network.AvailabilityRequest
import com.jalritor.fieldservice.network.Profile
import com.jalritor.fieldservice.network.ProfileResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.TeamMember
import com.jalritor.fieldservice.ui.jobs.jobError
import com.jalritor.fieldservice.ui.jobs.jobLabel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Parses an ISO-8601 instant and renders it in Asia/Kolkata time with an IST suffix. Null gives a
 * dash, and text that fails to parse is shown unchanged.
 */
fun timeLabel(value: String?): String =
    value?.let {
        // runCatching keeps a malformed timestamp from throwing during composition.
        runCatching {
            Instant.parse(it).atZone(ZoneId.of("Asia/Kolkata"))
                .format(DateTimeFormatter.ofPattern("d MMM, h:mm a")) + " IST"
        }.getOrDefault(it)
    } ?: "—"

/**
 * Both defaults call the shared Retrofit client with a bearer token. Any suspend function of the
 * same shape can replace them.
 */
@Composable
fun ProfileControls(
    fetch: suspend () -> ProfileResponse = { RetrofitClient.apiService.profile("Bearer ${RetrofitClient.authToken}") },
    change: suspend (String) -> ActionResponse = {
        RetrofitClient.apiService.availability("Bearer ${RetrofitClient.authToken}", AvailabilityRequest(it))
    }
) {
    // While true, ShiftHistory is shown, and its close callback clears the flag.
    var historyOpen by remember { mutableStateOf(false) }
    if (historyOpen) ShiftHistory({ historyOpen = false })
    val scope = rememberCoroutineScope()
    val profile = remember { mutableStateOf<Profile?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Guards against overlapping requests and disables every action button while a request runs.
    val busy = remember { mutableStateOf(false) }

    // A non-OK status or a missing profile throws, so refresh shows an error and the previous
    // profile stays on screen.
    suspend fun load() {
        val response = fetch()
        if (response.status != "OK" || response.profile == null) throw IllegalStateException("Profile unavailable")
        profile.value = response.profile
    }
    // With no status, refresh only reloads. With a status, the change must return OK before the
    // reload, so the screen shows what the server reports. A tap while busy is dropped, not
    // queued.
    fun refresh(status: String? = null) {
        if (busy.value) return
        busy.value = true
        scope.launch {
            try {
                error.value = null
                status?.let { val response = change(it); if (response.status != "OK") throw IllegalStateException("Availability was not confirmed") }
                load()
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                error.value = exception.jobError()
            } finally { busy.value = false }
        }
    }
    // The Unit key makes this run once each time the composable enters composition.
    LaunchedEffect(Unit) { refresh() }
    // Reading the value once into a local lets it smart-cast to non-null below.
    val item = profile.value
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Profile & availability", style = MaterialTheme.typography.titleMedium)
        if (item != null) {
            Text("${item.fullName} · ${item.employeeId}")
            item.mobile?.let { Text(it) }
            // A missing availability is shown as OFF_DUTY.
            Text("Availability: ${(item.availability ?: "OFF_DUTY").jobLabel()}")
            Text("Duty ends: ${timeLabel(item.dutyEndsAt)}")
            Text("Location received: ${timeLabel(item.locationUpdatedAt)}")
            if (item.skills.isNotEmpty()) Text("Skills: ${item.skills.joinToString()}")
            if (item.role in listOf("FIELD_TECHNICIAN", "HELPER")) {
                val onDuty = item.availability in listOf("AVAILABLE", "BUSY")
                // A null count counts as zero. Any active assignment blocks Available but still
                // allows Busy.
                val locked = (item.activeAssignments ?: 0) > 0
                if (!onDuty) Text("Start duty before changing availability.")
                else if (locked) Text("${item.activeAssignments} active assignment(s) keep you Busy. Complete, postpone or pause work using the permitted job controls to become available.")
                else Text("You can choose Busy when you are temporarily unable to take another assignment.")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // For example, a BUSY worker with 2 active assignments is locked, so Available
                    // is disabled, and Busy is disabled because it is already BUSY.
                    OutlinedButton({ refresh("AVAILABLE") }, enabled = !busy.value && onDuty && !locked && item.availability != "AVAILABLE") { Text("Available") }
                    OutlinedButton({ refresh("BUSY") }, enabled = !busy.value && onDuty && item.availability != "BUSY") { Text("Busy") }
                }
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton({ refresh() }, enabled = !busy.value) { Text("Refresh profile") }
        // The check uses the client's current user role, not the role on the loaded profile.
        if (RetrofitClient.currentUser?.role in listOf("CEO", "TEAM_LEAD", "FIELD_TECHNICIAN")) {
            OutlinedButton({ historyOpen = true }, content = ProfileControlsLabels.viewOvertimeApprovalsLabel)
        }
    }
}

@Composable
fun TeamControls() {
    // Each state object is kept alongside its delegated var because the raw holders are passed to
    // extendTeamShift.
    val scope = rememberCoroutineScope(); var expanded by remember { mutableStateOf(false) }; val teamState = remember { mutableStateOf(emptyList<TeamMember>()) }; var team by teamState; val selectedState = remember { mutableStateOf<TeamMember?>(null) }; var selected by selectedState; val hoursState = remember { mutableStateOf("2") }; var hours by hoursState; val reasonState = remember { mutableStateOf("") }; var reason by reasonState; val messageState = remember { mutableStateOf<String?>(null) }; var message by messageState; val extendingState = remember { mutableStateOf(false) }; var extending by extendingState
    // A null team becomes an empty list, and errors go to the shared message. Nothing stops two
    // loads from overlapping.
    fun loadTeam() { scope.launch { try { val response = RetrofitClient.apiService.team("Bearer ${RetrofitClient.authToken}"); team = response.team ?: emptyList() } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { message = exception.jobError() } } }
    // Only expanding triggers a load. Choosing a member resets hours to 2 and clears the reason.
    // Approve needs hours that parse to 1..12 and a trimmed reason of at least 3 characters, so
    // "0" or "abc" keeps it disabled. The reason is capped at 500 characters, and the dialog
    // cannot be dismissed while an extension is running.
    Column(verticalArrangement = Arrangement.Top) { OutlinedButton({ expanded = !expanded; if (expanded) loadTeam() }, modifier = Modifier.fillMaxWidth(), content = ProfileControlsLabels.teamAvailabilityLabel); if (expanded) { team.forEach { Text("${it.fullName} · ${it.availability.jobLabel()}"); Text("Duty ends ${timeLabel(it.dutyEndsAt)}", style = MaterialTheme.typography.bodySmall); TextButton({ selected = it; reason = ""; hours = "2" }, content = ProfileControlsLabels.approveShiftExtensionLabel) }; TextButton({ loadTeam() }, content = ProfileControlsLabels.refreshTeamLabel) }; message?.let { Text(it) } }; selected?.let { member -> AlertDialog(onDismissRequest = { if (!extending) selected = null }, confirmButton = { TextButton({ extending = true; scope.launch { extendTeamShift(member, hoursState, reasonState, messageState, selectedState, scope, teamState, extendingState) } }, enabled = !extending && hours.toIntOrNull() in 1..12 && reason.trim().length >= 3, content = ProfileControlsLabels.approveLabel) }, dismissButton = { TextButton({ selected = null }, enabled = !extending, content = ProfileControlsLabels.cancelLabel) }, title = { Text("Extend ${member.fullName}'s duty") }, text = { Column(verticalArrangement = Arrangement.Top) { Text("Extension begins now. Give the number of hours and approval reason."); OutlinedTextField(hours, { hours = it }, enabled = !extending, label = ProfileControlsLabels.hoursLabel); OutlinedTextField(reason, { reason = it.take(500) }, enabled = !extending, label = ProfileControlsLabels.reasonLabel) } }) }
}
