/*
 * Downloads one evidence photo, decodes it into a bitmap and puts it in the preview state, but
 * only while isSessionCurrent still accepts the user, server and token. Any failure, including an
 * oversized or undecodable photo, becomes a message in the error state. Busy is cleared at the
 * end.
 */
package com.jalritor.fieldservice.ui.jobs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.ApiService
import com.jalritor.fieldservice.network.JobRequirementsResponse
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.ServiceEvidence
import java.util.concurrent.CancellationException

suspend fun loadRequirementPhoto(
    api: ApiService,
    token: String,
    response: JobRequirementsResponse,
    evidence: ServiceEvidence,
    user: LoginUser,
    server: String,
    preview: MutableState<Bitmap?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // use closes the response body once its bytes are read, even if reading throws.
        val bytes = api.requirementPhoto("Bearer $token", response.job.id, evidence.id).use {
            it.bytes()
        }
        // Photos above 3 MiB are rejected before decoding
        require(bytes.size <= 3_145_728)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("Unreadable photo")
        if (isSessionCurrent(user, server, token)) {
            preview.value?.recycle()
            preview.value = bitmap
        } else {
            // If the session changed during the download, no preview is shown and the unused
            // bitmap is recycled at once.
            bitmap.recycle()
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.jobError()
    } finally {
        busy.value = false
    }
}
