/*
 * Sends a leave request for the job's current visit, then reloads presence data so the screen
 * shows the pending request. Each outcome goes into the given Compose states.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SiteLeaveRequest
import com.jalritor.fieldservice.network.SitePresence
import com.jalritor.fieldservice.network.SitePresenceResponse
import java.util.concurrent.CancellationException

internal suspend fun submitSiteLeave(
    job: Job,
    presence: SitePresence,
    requestId: MutableState<String>,
    reason: MutableState<String>,
    data: MutableState<SitePresenceResponse?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The reason is sent trimmed, and the request id is the current value held by the caller.
        RetrofitClient.apiService.requestSiteLeave(
            "Bearer ${RetrofitClient.authToken}",
            job.id,
            SiteLeaveRequest(
                requestId.value,
                presence.visitId,
                reason.value.trim(),
            ),
        )
        // Presence is reloaded only after the request succeeds, so the success message follows
        // fresh data.
        loadSitePresence(job, data)
        message.value = "Request saved. Wait for approval before leaving."
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it propagates instead of showing as an error.
        throw error
    } catch (exception: Exception) {
        message.value = exception.jobError()
    } finally {
        // busy is cleared on success, failure and cancellation.
        busy.value = false
    }
}
