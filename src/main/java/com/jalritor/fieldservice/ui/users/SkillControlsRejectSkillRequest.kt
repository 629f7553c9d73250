/*
 * Sends a rejection review for one skill request with the trimmed reason, then closes the open
 * review, reloads skill data through loadSkills and reports the outcome in message.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.OwnSkillsResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SkillRequestItem
import com.jalritor.fieldservice.network.SkillReview
import com.jalritor.fieldservice.ui.jobs.jobError
import java.util.concurrent.CancellationException

/** Rejects a pending skills proposal and reloads the request/skill state. */
internal suspend fun rejectSkillRequest(
    q: SkillRequestItem,
    reason: MutableState<String>,
    reviewState: MutableState<SkillRequestItem?>,
    manager: Boolean,
    requests: MutableState<List<SkillRequestItem>>,
    own: MutableState<OwnSkillsResponse?>,
    chosen: MutableState<Set<String>>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Cancellation is rethrown so the coroutine stops rather than showing an error; busy is
    // cleared in finally on every outcome.
    try {
        RetrofitClient.apiService.reviewSkills(
            "Bearer ${RetrofitClient.authToken}", q.id,
            SkillReview("REJECTED", reason.value.trim()))
        // The review dialog state is cleared before reloading, so a reload failure leaves it
        // closed but shows the error instead of success.
        reviewState.value = null; loadSkills(manager, requests, own, chosen)
        message.value = "Skill request rejected."
    } catch (ce: CancellationException) { throw ce }
    catch (e: Exception) { message.value = jobError(e) }
    finally { busy.value = false }
}
