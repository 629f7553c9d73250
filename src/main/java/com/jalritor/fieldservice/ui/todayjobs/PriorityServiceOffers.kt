package com.jalritor.fieldservice.ui.todayjobs

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.PriorityServiceOffer
import com.jalritor.fieldservice.network.PriorityServicesResponse
import com.jalritor.fieldservice.network.RetrofitClient
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Urgent service offers for field technicians and helpers, polled from the server with accept,
 * reject and open-current-site actions.
 */
@Composable
fun PriorityServiceOffers(
    onOpenJob: (Job) -> Unit,
    fetchOffers: suspend (String, String) -> PriorityServicesResponse = { server, auth ->
        RetrofitClient.serviceFor(server).priorityServices(auth)
    },
) {
    // Only these roles see offers; any other role, or no current user, renders nothing and starts
    // no polling.
    val role = RetrofitClient.currentUser?.role
    if (role !in listOf("FIELD_TECHNICIAN", "HELPER")) return
    val context = LocalContext.current
    val account = BackgroundJobSync.account() ?: return
    // Keyed on account, so a new account starts with an empty list.
    var offers by remember(account) { mutableStateOf(emptyList<PriorityServiceOffer>()) }
    val refreshState = remember { mutableIntStateOf(0) }
    var refresh by refreshState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val reasonTargetState = remember { mutableStateOf<PriorityServiceOffer?>(null) }
    var reasonTarget by reasonTargetState
    val scope = rememberCoroutineScope()
    val auth = "Bearer ${account.token}"

    // Keyed on account and refresh, so bumping refresh cancels this loop and starts a new one that
    // fetches at once, without waiting out the 20-second delay.
    LaunchedEffect(account, refresh) {
        while (true) {
            try {
                // The reply comes back on the main thread, never on the network thread that delivered it.
                val response = withContext(Dispatchers.Main) { fetchOffers(account.server, auth) }
                // A fetch that finishes after the signed-in account has changed is dropped, so
                // offers from one account never appear under another.
                if (BackgroundJobSync.account() == account) {
                    offers = response.requests.filter { it.status == "OFFERED" }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Keep the last offers; the next poll retries.
                if (offers.isNotEmpty()) error = "Urgent offers could not be refreshed."
            }
            // Poll every 20 seconds.
            delay(20_000)
        }
    }

    // With no offers the card is hidden, so a refresh error is shown only while offers from an
    // earlier poll are still listed.
    if (offers.isNotEmpty()) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                ),
        ) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Urgent service offers", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Pause your current site with the approved permission before accepting another service. Then return here and refresh the offer.",
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                offers.forEach { offer ->
                    val draft = offer.draft
                    Text(
                        "${draft.priority} · ${draft.serviceCategory}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text("${draft.customerName} · ${draft.siteAddress}")
                    Text(draft.natureOfWork)
                    Text("Approval: ${offer.approvalReason ?: ""}")
                    Text(
                        "Current site: ${offer.currentJobNumber ?: ""} · ${offer.currentJobStatus ?: ""}",
                    )
                    val expired =
                        runCatching {
                            // A missing or unparseable expiry counts as expired, and so does an
                            // expiry equal to now, so such offers cannot be accepted.
                            !Instant.parse(offer.expiresAt).isAfter(Instant.now())
                        }.getOrDefault(true)
                    if (expired) Text("This offer expired. Ask management to review it.")
                    offer.currentJobId?.let { currentJobId ->
                        OutlinedButton(
                            enabled = !busy,
                            onClick = {
                                busy = true
                                scope.launch {
                                    openPriorityServiceJob(account, auth, currentJobId, onOpenJob, errorState, busyState)
                                }
                            },
                            content = PriorityServiceOffersLabels.openCurrentSiteButton,
                        )
                    }
                    // Accepting needs the current job in one of these statuses; a null
                    // currentJobStatus is not in the list and keeps the button disabled.
                    val canAccept =
                        !busy &&
                            !expired &&
                            offer.currentJobStatus in
                            listOf("PENDING", "CONTINUE_NEXT_DAY", "COMPLETED", "CLOSED")
                    Button(
                        enabled = canAccept,
                        onClick = {
                            busy = true
                            error = null
                            scope.launch {
                                acceptPriorityServiceOffer(context, account, auth, offer, refreshState, onOpenJob, errorState, busyState)
                            }
                        },
                    ) { Text(if (busy) "Checking…" else "Accept urgent service") }
                    OutlinedButton(
                        enabled = !busy,
                        onClick = { reasonTarget = offer },
                        content = PriorityServiceOffersLabels.declineWithReasonButton,
                    )
                    HorizontalDivider()
                }
                TextButton(
                    enabled = !busy,
                    onClick = { refresh++ },
                    content = PriorityServiceOffersLabels.refreshUrgentOffersButton,
                )
            }
        }
    }

    reasonTarget?.let { offer ->
        val reasonState = remember(offer.id) { mutableStateOf("") }
        var reason by reasonState
        AlertDialog(
            onDismissRequest = { if (!busy) reasonTarget = null },
            title = PriorityServiceOffersLabels.declineUrgentOfferText,
            text = {
                Column {
                    Text("Give management the reason. Your current job remains unchanged.")
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { if (it.length <= 400) reason = it },
                        label = PriorityServiceOffersLabels.reasonText,
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy && reason.trim().length >= 3,
                    onClick = {
                        busy = true
                        scope.launch {
                            // Submit needs at least 3 characters after trimming. If the account
                            // changed, nothing is sent and the dialog stays open. The dialog closes
                            // and polling restarts only after the server accepts the decline; on
                            // failure the reason stays for a retry.
                            if (BackgroundJobSync.account() != account) busy = false
                            else declinePriorityServiceOffer(account, auth, offer, reasonState, reasonTargetState, refreshState, errorState, busyState)
                        }
                    },
                    content = PriorityServiceOffersLabels.declineOfferButton,
                )
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { reasonTarget = null },
                    content = PriorityServiceOffersLabels.keepOfferButton,
                )
            },
        )
    }
}

internal fun reportActionFailure(state: MutableState<String?>, e: Exception) {
    state.value = actionFailure(e)
}

/**
 * For an HTTP error, a non-blank "message" field in the JSON error body is shown; an empty,
 * non-JSON or messageless body falls back to the generic text.
 */
private fun actionFailure(e: Exception): String =
    if (e is HttpException) {
        runCatching {
            (e.response()?.errorBody()?.string() ?: "")
                .let { JSONObject(it).optString("message") }
                .takeIf(String::isNotBlank)
        }.getOrNull() ?: "Urgent offer action not confirmed. Refresh and retry."
    } else {
        e.message ?: "Urgent offer action not confirmed."
    }
