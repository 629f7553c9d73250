/*
 * Submits the currently chosen skills with a trimmed note as a proposal, then reloads skill state
 * and sets a status message.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.OwnSkillsResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SkillProposal
import com.jalritor.fieldservice.network.SkillRequestItem
import com.jalritor.fieldservice.ui.jobs.jobError
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun proposeSkill(
    manager: Boolean,
    requests: MutableState<List<SkillRequestItem>>,
    own: MutableState<OwnSkillsResponse?>,
    chosen: MutableState<Set<String>>,
    note: MutableState<String>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // Each call builds a fresh random id, so a repeated submission goes out under a different
        // id; the chosen set becomes a list with no duplicates, and an empty set is sent as it is.
        RetrofitClient.apiService.proposeSkills(
            "Bearer ${RetrofitClient.authToken}",
            SkillProposal(
                UUID.randomUUID().toString(),
                chosen.value.toList(),
                note.value.trim()
            )
        )
        loadSkills(manager, requests, own, chosen)
        message.value = "Skill request sent for confirmation."
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate
        throw error
    } catch (error: Exception) {
        message.value = jobError(error)
    } finally {
        // Clears busy whether the request succeeded, failed or was cancelled.
        busy.value = false
    }
}
