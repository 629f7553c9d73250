package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.ApiService
import com.jalritor.fieldservice.network.EvidenceCursor
import com.jalritor.fieldservice.network.JobRequirementsResponse
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.ServiceEvidence
import com.jalritor.fieldservice.network.ServiceRequirement
import com.jalritor.fieldservice.network.normalizeServerUrl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * True while the same user, server and token are still signed in, so late replies of an earlier
 * session are never shown.
 */
internal fun isCurrent(user: LoginUser, server: String, token: String): Boolean =
    RetrofitClient.currentUser == user && RetrofitClient.authToken == token &&
        runCatching { normalizeServerUrl(RetrofitClient.baseUrl) == normalizeServerUrl(server) }.getOrDefault(false)

internal fun isSessionCurrent(user: LoginUser, server: String, token: String): Boolean = isCurrent(user, server, token)

/**
 * Re-reads this account's pending service checks; a corrupt or foreign file becomes error text.
 */
internal suspend fun loadRows(
    context: Context, user: LoginUser, server: String,
    rows: MutableState<List<RequirementAttempt>>, error: MutableState<String>
) {
    try {
        rows.value = withContext(Dispatchers.IO) {
            RequirementAttempts.list(RequirementAttempts.root(context), user.id, server)
        }
    } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
        error.value = exception.message ?: "Saved service checks could not be read"
    }
}

/**
 * Loads one page of an item's photos, newest first. A null cursor replaces the list; a cursor
 * appends the older page. Failures propagate to the caller.
 */
internal suspend fun loadEvidence(
    api: ApiService, token: String, response: JobRequirementsResponse, item: ServiceRequirement,
    user: LoginUser, server: String, evidence: MutableState<List<ServiceEvidence>>,
    next: MutableState<EvidenceCursor?>, cursor: EvidenceCursor?
) {
    val page = api.requirementEvidence("Bearer $token", response.job.id, item.id, cursor?.beforeAt, cursor?.beforeId)
    check(page.status == "OK") { "Photos could not be loaded" }
    if (!isSessionCurrent(user, server, token)) return
    evidence.value = if (cursor == null) page.evidence else (evidence.value + page.evidence).distinctBy { it.id }
    next.value = page.next
}
