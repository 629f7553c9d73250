/*
 * Sends a status change for one employee with the trimmed reason. It then either reports accepted
 * jobs that need handover review or calls onChanged. Errors go into message, and busy is cleared
 * on every exit.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.EmployeeStatusRequest
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.UserAccount
import com.jalritor.fieldservice.ui.jobs.jobError

import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun changeEmployeeStatus(
    user: UserAccount,
    state: String,
    onChanged: () -> Unit,
    reason: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = RetrofitClient.apiService.employeeStatus(
            auth = "Bearer ${RetrofitClient.authToken}",
            id = user.id,
            request = EmployeeStatusRequest(
                requestId = UUID.randomUUID().toString(),
                status = state,
                reason = reason.value.trim(),
            ),
        )
        // A null count counts as zero. Any positive count skips onChanged; for example, 2 shows "2
        // accepted job(s) need handover review."
        if ((result.activeJobsNeedingReview ?: 0) > 0) {
            message.value = "${result.activeJobsNeedingReview} accepted job(s) need handover review."
        } else {
            onChanged()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = jobError(e)
    } finally {
        busy.value = false
    }
}
