/*
 * Prepares a photo picked from uri and hands it to saveRequirementAttempt, together with a
 * RequirementAttempt that identifies the upload. Preparation runs on the IO dispatcher. The result
 * is dropped if isSessionCurrent no longer accepts the user, server and token. Failures other than
 * cancellation put the exception message in the error state and clear busy. On the success path,
 * clearing busy is left to saveRequirementAttempt.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.ApiService
import com.jalritor.fieldservice.network.EvidenceCursor
import com.jalritor.fieldservice.network.JobRequirementsResponse
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.ServiceEvidence
import com.jalritor.fieldservice.network.ServiceRequirement
import com.jalritor.fieldservice.network.normalizeServerUrl
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickRequirementPhoto(
    user: LoginUser,
    server: String,
    response: JobRequirementsResponse,
    requirement: ServiceRequirement,
    context: Context,
    uri: Uri,
    token: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: ApiService,
    onDismiss: () -> Unit,
    pending: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    evidence: MutableState<List<ServiceEvidence>>,
    next: MutableState<EvidenceCursor?>,
    error: MutableState<String?>
) {
    try {
        val photo = withContext(Dispatchers.IO) { RequirementPhoto.prepare(context, uri) }
        // Returning here skips the save and leaves every state passed in unchanged.
        if (!isSessionCurrent(user, server, token)) return
        // Each call draws a fresh random UUID as requestId. The digest is taken over the prepared
        // photo, not over the raw uri contents.
        saveRequirementAttempt(
            scope = scope,
            busy = busy,
            context = context,
            api = api,
            token = token,
            onDismiss = onDismiss,
            pending = pending,
            user = user,
            server = server,
            selected = selected,
            response = response,
            requirement = requirement,
            evidence = evidence,
            next = next,
            error = error,
            attempt = RequirementAttempt(
                userId = user.id,
                server = normalizeServerUrl(server),
                jobId = response.job.id,
                itemId = requirement.id,
                requestId = UUID.randomUUID().toString(),
                kind = "PHOTO",
                assignmentVersion = response.job.assignmentVersion,
                sha256 = RequirementAttempts.digest(photo)
            ),
            photo = photo
        )
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Unlike the load functions, this stores the raw exception message, which can be null.
        error.value = exception.message
        busy.value = false
    }
}
