/*
 * Withdraws one pending skill request by its id, reloads skill state and reports success or the
 * error text through the message state.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.OwnSkillsResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SkillRequestItem
import com.jalritor.fieldservice.ui.jobs.jobError
import java.util.concurrent.CancellationException

internal suspend fun withdrawSkill(
    pending: SkillRequestItem,
    manager: Boolean,
    requests: MutableState<List<SkillRequestItem>>,
    own: MutableState<OwnSkillsResponse?>,
    chosen: MutableState<Set<String>>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        RetrofitClient.apiService.withdrawSkills("Bearer ${RetrofitClient.authToken}", pending.id)
        // The reload runs only after the withdrawal succeeds, and a reload failure still replaces
        // the success text with an error.
        loadSkills(manager, requests, own, chosen)
        message.value = "Pending skill request withdrawn."
    } catch (error: CancellationException) {
        // Let coroutine cancellation propagate
        throw error
    } catch (error: Exception) {
        message.value = jobError(error)
    } finally {
        // Reset on every exit path, including cancellation.
        busy.value = false
    }
}
