package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.AttendanceCorrectionRequest
import com.jalritor.fieldservice.ui.jobs.jobError

import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * Busy is always cleared on exit, even on cancellation; error is written only for failures other
 * than cancellation.
 */
suspend fun submitAttendanceRequest(
    onSubmit: suspend (AttendanceCorrectionRequest) -> Unit,
    requestId: String,
    instant: String,
    date: MutableState<String>,
    reason: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Cancellation is passed on; any other failure is shown to the user.
    try {
        // Only the reason is trimmed; date and instant are sent exactly as given.
        onSubmit(AttendanceCorrectionRequest(requestId, date.value, instant, reason.value.trim()))
    } catch (ex: CancellationException) { throw ex } catch (ex: Exception) { error.value = attendanceError(ex, "Request not confirmed. Retry the same details to check safely.") } finally { busy.value = false }
}

/**
 * Server replies are worded as jobError words them; any other failure shows the fallback.
 */
fun attendanceError(ex: Exception, fallback: String): String =
    if (ex is HttpException) jobError(ex) else fallback
