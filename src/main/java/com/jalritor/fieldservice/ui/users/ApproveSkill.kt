/*
 * Sends an approval for one skill request with the trimmed reason, then refreshes skill state and
 * reports the result through shared Compose state.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.OwnSkillsResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SkillRequestItem
import com.jalritor.fieldservice.network.SkillReview
import com.jalritor.fieldservice.ui.jobs.jobError
import java.util.concurrent.CancellationException

internal suspend fun approveSkill(
    q: SkillRequestItem,
    reason: MutableState<String>,
    reviewState: MutableState<SkillRequestItem?>,
    manager: Boolean,
    requests: MutableState<List<SkillRequestItem>>,
    own: MutableState<OwnSkillsResponse?>,
    chosen: MutableState<Set<String>>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        RetrofitClient.apiService.reviewSkills(
            "Bearer ${RetrofitClient.authToken}",
            q.id,
            SkillReview("APPROVED", reason.value.trim())
        )
        // Cleared only after reviewSkills returns, so a failed call leaves the reviewed item in
        // place.
        reviewState.value = null
        // If this reload throws, the catch replaces the success text with an error even though the
        // approval was already sent.
        loadSkills(manager, requests, own, chosen)
        message.value = "Skills approved."
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate
        throw error
    } catch (error: Exception) {
        message.value = jobError(error)
    } finally {
        // Runs on every exit, cancellation included.
        busy.value = false
    }
}
