/*
 * Lists saved job-progress attempts that have not been confirmed and lets the user check each one
 * against the server or remove it. The panel builds two groups: one from server-specific
 * preferences and one from legacy preferences. Each group listens for preference changes and keeps
 * only entries whose key starts with the current user's id and a colon. It renders one card per
 * entry. A card parses the stored JSON and, for non-legacy entries only, can ask the server for a
 * receipt through the injectable `check`. An entry is removed after a confirmed saved receipt or
 * after the user confirms a dialog.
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
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobProgressRequest
import com.jalritor.fieldservice.network.ProgressAttempts
import com.jalritor.fieldservice.network.ProgressReceipt
import com.jalritor.fieldservice.network.RetrofitClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The default `check` throws `IllegalStateException` when there is no auth token. That exception
 * reaches the card's catch block and is shown as the card's result text.
 */
@Composable
fun UpdateRecoveryPanel(
    jobs: List<Job>,
    onResolved: () -> Unit,
    check: suspend (String, String) -> ProgressReceipt = { jobId, requestId ->
        val token = RetrofitClient.authToken ?: throw IllegalStateException("Please log in again")
        RetrofitClient.apiService.progressReceipt("Bearer $token", jobId, requestId)
    }
) {
    // With no logged-in user nothing is rendered, because there is no owner prefix to filter keys
    // by.
    val owner = RetrofitClient.currentUser?.id ?: return
    val context = LocalContext.current
    val serverUrl = RetrofitClient.baseUrl
    // Non-legacy entries come first. Each group renders nothing when it has no entries, so the
    // whole panel can be empty.
    RecoveryGroup(ProgressAttempts.prefs(context, serverUrl), owner, jobs, onResolved, check, legacy = false)
    RecoveryGroup(ProgressAttempts.legacy(context), owner, jobs, onResolved, check, legacy = true)
}

@Composable
private fun RecoveryGroup(
    prefs: android.content.SharedPreferences,
    owner: String,
    jobs: List<Job>,
    onResolved: () -> Unit,
    check: suspend (String, String) -> ProgressReceipt,
    legacy: Boolean
) {
    // The change listener increments this counter. Because it is a `remember` key for `entries`,
    // any write to these preferences rebuilds the list, and a removed entry's card disappears.
    var changes by remember { mutableIntStateOf(0) }
    // Keyed on `prefs`, so a different preferences object gets a fresh listener. `onDispose`
    // unregisters it so a group that has left the screen stops counting changes.
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> changes++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The colon is part of the prefix, so owner "u1" keeps "u1:42" but not "u10:42". Sorting is by
    // key string, so "u1:10" comes before "u1:9".
    val entries = remember(prefs, owner, changes) {
        prefs.all.filterKeys { it.startsWith("$owner:") }.toSortedMap()
    }
    if (entries.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (legacy) "Earlier updates — server unknown (${entries.size})" else "Unconfirmed updates (${entries.size})",
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            if (legacy) {
                "These older attempts did not record their server. Review the job with your Team Lead before removing them. They cannot be checked or replayed here."
            } else {
                "Check whether the server saved an earlier attempt. Checks do not change job status."
            }
        )
        // `key(key)` ties each card's remembered state (checking, result, dialog) to its
        // preference key. Without it, removing one entry would shift that state onto the
        // neighbouring card.
        entries.forEach { (key, raw) ->
            key(key) {
                // A stored value that is not a String becomes null here, and the card then shows
                // it as unreadable.
                RecoveryEntry(key, raw as? String, prefs, jobs, onResolved, check, legacy)
            }
        }
    }
}

@Composable
private fun RecoveryEntry(
    key: String,
    raw: String?,
    prefs: android.content.SharedPreferences,
    jobs: List<Job>,
    onResolved: () -> Unit,
    check: suspend (String, String) -> ProgressReceipt,
    legacy: Boolean
) {
    // The job id is everything after the first colon, so "u1:42" gives "42".
    val jobId = key.substringAfter(':')
    // Legacy entries never look up their job; they always show the plain job reference.
    val job = jobs.find { it.id == jobId }.takeUnless { legacy }
    // Unparseable or incomplete snapshots are treated as unreadable.
    val request = remember(raw) {
        // Parse exceptions become null. The stored text is parsed again only when it changes.
        runCatching {
            Gson().fromJson(raw, JobProgressRequest::class.java)
                ?.takeUnless { it.requestId.isBlank() || it.status.isBlank() }
        }.getOrNull()
    }
    val scope = rememberCoroutineScope()
    // While a check is running, both the check and remove buttons are disabled, so a removal
    // cannot overlap a request.
    var checking by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    var confirmRemove by remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(job?.let { "${it.jobNumber} · ${it.customerName}" } ?: "Job reference: $jobId")
            Text(request?.let { "Attempted: ${jobLabel(it.status)}" } ?: "Saved attempt could not be read.")
            request?.notes?.takeIf(String::isNotBlank)?.let { Text(it) }
            result?.let { Text(it) }
            // Checking needs the stored `requestId`, so it is offered only for readable,
            // non-legacy entries.
            if (request != null && !legacy) {
                OutlinedButton(
                    onClick = {
                        checking = true
                        scope.launch {
                            // `CancellationException` is rethrown so the coroutine stops when the
                            // card leaves composition. `finally` re-enables the buttons on every
                            // outcome.
                            try {
                                val receipt = check(jobId, request.requestId)
                                // A status other than "OK", or a null `saved`, counts as
                                // unconfirmed. The exception sends it to the shared error message.
                                if (receipt.status != "OK" || receipt.saved == null) {
                                    throw IllegalStateException("Unable to confirm this update")
                                }
                                // On a confirmed save the entry is cleared, and the preference
                                // listener then drops its card.
                                if (receipt.saved == true) {
                                    clearRecoveryEntry(prefs, key, onResolved) { result = it }
                                } else {
                                    result = "No saved receipt was found. Refresh the job and retry from its details, or remove this attempt after reviewing the job."
                                }
                            } catch (e: CancellationException) { throw e } catch (e: Exception) { result = e.jobError() }
                            finally { checking = false }
                        }
                    },
                    enabled = !checking
                ) { Text(if (checking) "Checking…" else "Check saved status") }
            }
            // Removal is offered for every entry, including legacy and unreadable ones, but always
            // behind the confirmation dialog.
            TextButton(onClick = { confirmRemove = true }, enabled = !checking) { Text("Remove this saved attempt") }
        }
    }

    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Remove saved attempt?") },
            text = { Text("Only do this after you and your Team Lead have confirmed the server does not have this change. You will not be asked again.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    clearRecoveryEntry(prefs, key, onResolved) { result = it }
                }) { Text("Remove permanently") }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Keep it") } }
        )
    }
}

private fun clearRecoveryEntry(
    prefs: android.content.SharedPreferences,
    key: String,
    onResolved: () -> Unit,
    setResult: (String?) -> Unit
) {
    // `commit` writes synchronously and returns whether it succeeded. `onResolved` runs only on
    // success; a failed write leaves the entry in place and shows a retry message.
    if (prefs.edit().remove(key).commit()) onResolved()
    else setResult("Could not remove the saved attempt. Try again.")
}
