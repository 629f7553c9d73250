/*
 * Loads evidence for one requirement through loadEvidence, starting from the given cursor, and
 * turns any failure into a message in the error state. Cancellation passes through without being
 * reported.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.ApiService
import com.jalritor.fieldservice.network.EvidenceCursor
import com.jalritor.fieldservice.network.JobRequirementsResponse
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.ServiceEvidence
import com.jalritor.fieldservice.network.ServiceRequirement
import java.util.concurrent.CancellationException

suspend fun loadRequirementEvidence(
    cursor: EvidenceCursor?,
    api: ApiService,
    token: String,
    response: JobRequirementsResponse,
    item: ServiceRequirement,
    user: LoginUser,
    server: String,
    evidence: MutableState<List<ServiceEvidence>>,
    next: MutableState<EvidenceCursor?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        loadEvidence(api, token, response, item, user, server, evidence, next, cursor)
    } catch (exception: CancellationException) {
        // Rethrown so that a cancelled coroutine stops instead of showing the cancellation as a
        // job error.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.jobError()
    } finally {
        // Runs on success, on error and on cancellation, so busy never stays set after this call.
        busy.value = false
    }
}
