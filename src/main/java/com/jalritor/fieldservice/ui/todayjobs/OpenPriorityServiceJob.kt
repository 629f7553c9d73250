package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.RetrofitClient

import java.util.concurrent.CancellationException

/**
 * Any failure is reported through errorState, never thrown, and the busy flag is cleared on every
 * path.
 */
internal suspend fun openPriorityServiceJob(
    account: BackgroundJobSync.Account,
    auth: String,
    id: String,
    onOpenJob: (Job) -> Unit,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val api = RetrofitClient.serviceFor(account.server)
        // A reply without a job opens nothing.
        api.job(auth, id).job?.let(onOpenJob)
    } catch (error: CancellationException) {
        // Rethrown so the coroutine still cancels instead of the cancellation being shown as an
        // error.
        throw error
    } catch (error: Exception) {
        reportActionFailure(errorState, error)
    } finally {
        busyState.value = false
    }
}
