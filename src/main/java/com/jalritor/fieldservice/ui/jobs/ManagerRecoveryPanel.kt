/*
 * Lists create-job and assign-job attempts saved in SharedPreferences under the signed-in
 * manager's id, so each can be checked against a server receipt, resent with its stored request
 * and reference, or removed. ManagerRecoveryPanel reads the per-server store from
 * ManagerAttempts.prefs, and LegacyManagerAttempts shows entries from an older store that has no
 * server recorded. In both, a preference-change listener bumps a revision counter that keys the
 * remembered entry list, so any write to the store rereads it. An entry is deleted only after the
 * server confirms it or the user confirms removal, and the delete uses commit so a failed write
 * can be reported.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.jalritor.fieldservice.network.AssignJobRequest
import com.jalritor.fieldservice.network.CreateJobRequest
import com.jalritor.fieldservice.network.CreateJobResponse
import com.jalritor.fieldservice.network.ManagerAttempt
import com.jalritor.fieldservice.network.ManagerAttempts
import com.jalritor.fieldservice.network.ProgressReceipt
import com.jalritor.fieldservice.network.RetrofitClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * By default check and retry call RetrofitClient with a Bearer header, and both throw
 * IllegalStateException when no auth token is held; perform catches that and shows it through
 * jobError.
 */
@Composable
fun ManagerRecoveryPanel(
    onResolved: () -> Unit,
    check: suspend (ManagerAttempt) -> ProgressReceipt = { attempt ->
        val header = "Bearer ${RetrofitClient.authToken ?: throw IllegalStateException("Please log in again")}"
        if (attempt.kind == "CREATE") RetrofitClient.apiService.creationReceipt(header, attempt.requestId)
        else RetrofitClient.apiService.assignmentReceipt(header, attempt.jobId, attempt.requestId)
    },
    retry: suspend (ManagerAttempt) -> CreateJobResponse = { attempt ->
        val header = "Bearer ${RetrofitClient.authToken ?: throw IllegalStateException("Please log in again")}"
        if (attempt.kind == "CREATE") {
            // The saved payload is decoded back into the exact request that was first sent;
            // require throws IllegalArgumentException if its requestId differs from the attempt's,
            // so a resend never goes out under a reference other than the one check looks up.
            val stored = Gson().fromJson(attempt.payload, CreateJobRequest::class.java)
            require(stored.requestId == attempt.requestId) { "Saved request reference does not match" }
            RetrofitClient.apiService.createJob(header, stored)
        } else {
            // For ASSIGN, the job id in the path comes from the attempt and the body comes from
            // the stored payload.
            val stored = Gson().fromJson(attempt.payload, AssignJobRequest::class.java)
            require(stored.requestId == attempt.requestId) { "Saved request reference does not match" }
            RetrofitClient.apiService.assignJob(header, attempt.jobId, stored)
        }
    }
) {
    // Without a user, or for any role other than CEO or TEAM_LEAD, nothing is drawn, including the
    // legacy section.
    val user = RetrofitClient.currentUser ?: return
    if (user.role !in listOf("CEO", "TEAM_LEAD")) return
    val context = LocalContext.current
    val base = RetrofitClient.baseUrl
    // The store is remembered per context and base URL, so a server change opens a different
    // store, and DisposableEffect(prefs) moves the listener to it.
    val prefs = remember(context, base) { ManagerAttempts.prefs(context, base) }
    val ownerKey = user.id
    // The legacy section is drawn before the empty check below, so it still appears when this
    // server has no entries.
    LegacyManagerAttempts(ownerKey)
    var revision by remember { mutableIntStateOf(0) }
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The trailing colon keeps user "1" from matching keys of user "12", such as "12:abc";
    // toSortedMap gives the cards a stable order by key.
    val prefix = "$ownerKey:"
    val items = remember(ownerKey, base, revision) {
        prefs.all.filterKeys { it.startsWith(prefix) }.toSortedMap()
    }
    if (items.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Unconfirmed manager actions (${items.size})", style = MaterialTheme.typography.titleMedium)
        Text("Check whether an earlier action was saved. Retry sends the original details and reference to avoid duplicates.")
        items.forEach { (entryKey, raw) ->
            key(entryKey) {
                // The attempt is null when raw is not a String, the JSON fails to parse, kind is
                // neither CREATE nor ASSIGN, a field is blank, or ManagerAttempts.key rebuilt from
                // it differs from the stored key; such a card offers only removal.
                val attempt = remember(raw) {
                    runCatching {
                        Gson().fromJson(raw as? String, ManagerAttempt::class.java)
                            ?.takeIf {
                                it.kind in listOf("CREATE", "ASSIGN") &&
                                    it.requestId.isNotBlank() &&
                                    it.jobId.isNotBlank() &&
                                    it.label.isNotBlank() &&
                                    it.payload.isNotBlank() &&
                                    ManagerAttempts.key(user.id, it) == entryKey
                            }
                    }.getOrNull()
                }
                // The scope belongs to this card, so its in-flight call is cancelled when the card
                // leaves composition.
                val scope = rememberCoroutineScope()
                var busy by remember { mutableStateOf(false) }
                var message by remember { mutableStateOf<String?>(null) }
                var confirmRemove by remember { mutableStateOf(false) }
                // commit writes synchronously and returns false on failure, so the entry stays and
                // a message is shown; on success the listener bumps revision and the card
                // disappears.
                fun clear() {
                    if (prefs.edit().remove(entryKey).commit()) onResolved()
                    else message = "Could not remove the saved attempt. Try again."
                }
                // send=true resends the stored request and send=false only asks for a receipt;
                // busy disables this card's three buttons until finally clears it.
                fun perform(send: Boolean) {
                    val current = attempt ?: return
                    busy = true
                    scope.launch {
                        try {
                            if (send) {
                                val response = retry(current)
                                // Success needs status "OK" and a non-null job; otherwise error
                                // throws IllegalStateException carrying the server message, which
                                // the catch below shows.
                                if (response.status != "OK" || response.job == null) error(response.message ?: "Unable to confirm this action")
                                clear()
                            } else {
                                val receipt = check(current)
                                // A null saved flag counts as a failed check, not as "not saved".
                                if (receipt.status != "OK" || receipt.saved == null) error("Unable to confirm this action")
                                if (receipt.saved) {
                                    clear()
                                } else {
                                    // When no receipt is found the entry is kept, because it may
                                    // still need to be resent.
                                    message = "No saved receipt was found. You can retry the original attempt or review the job before removing it."
                                }
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that a card leaving the screen is not
                            // shown as an error.
                            throw e
                        } catch (e: Exception) {
                            message = e.jobError()
                        } finally {
                            busy = false
                        }
                    }
                }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(attempt?.let { "${if (it.kind == "CREATE") "Create job" else "Assign job"} · ${it.label}" }
                            ?: "Saved action could not be read.")
                        message?.let { Text(it) }
                        if (attempt != null) {
                            OutlinedButton(onClick = { perform(false) }, enabled = !busy) { Text("Check status") }
                            OutlinedButton(onClick = { perform(true) }, enabled = !busy) { Text("Retry with reference") }
                        }
                        TextButton(onClick = { confirmRemove = true }, enabled = !busy) { Text("Remove retry information") }
                    }
                }
                // Removal only goes through clear(), so a failed commit keeps the entry and shows
                // the message.
                if (confirmRemove) {
                    AlertDialog(
                        onDismissRequest = { confirmRemove = false },
                        confirmButton = { TextButton(onClick = {
                            confirmRemove = false
                            clear()
                        }) { Text("Remove") } },
                        dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Back") } },
                        title = { Text("Remove saved form?") },
                        text = { Text("Only this device's retry information is removed. It does not undo a saved job or assignment.") }
                    )
                }
            }
        }
    }
}

/**
 * Lists attempts from the legacy store for this owner with removal as the only action, because no
 * server is recorded to check them against; it reloads on store changes in the same way as the
 * main panel.
 */
@Composable
private fun LegacyManagerAttempts(ownerKey: String) {
    val context = LocalContext.current
    val prefs = remember(context) { ManagerAttempts.legacy(context) }
    var revision by remember { mutableIntStateOf(0) }
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Unlike the main list this map is not sorted, so rows follow the order returned by prefs.all.
    val entries = remember(ownerKey, revision) {
        prefs.all.filterKeys { it.startsWith("$ownerKey:") }
    }
    if (entries.isEmpty()) return
    // These states are created only while entries exist, so they are dropped once the last entry
    // is removed.
    var confirm by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Earlier manager actions (${entries.size})", style = MaterialTheme.typography.titleMedium)
        Text("These older attempts have no recorded server. They cannot be checked or resent safely. Review the original server's jobs with your Team Lead before removing retry information. Removal does not undo a saved job or assignment.")
        entries.forEach { (entryKey, raw) ->
            val attempt = runCatching { Gson().fromJson(raw as? String, ManagerAttempt::class.java) }.getOrNull()
            Text(attempt?.label ?: "Unreadable earlier action")
            TextButton(onClick = { confirm = entryKey }) { Text("Remove retry information") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // confirm holds the key awaiting removal and is cleared whether or not the commit succeeds; a
    // failed commit sets the error shown under the list.
    confirm?.let { entryKey ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton(onClick = {
                if (!prefs.edit().remove(entryKey).commit()) error = "Could not remove the earlier attempt. Try again."
                confirm = null
            }) { Text("Remove") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Back") } },
            title = { Text("Remove earlier action record?") },
            text = { Text("Only this device's retry information is removed. It does not undo any job that may already have been saved.") }
        )
    }
}
