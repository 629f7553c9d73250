package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.JobOptionsResponse
import com.jalritor.fieldservice.network.RetrofitClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the create-job options once at a time; a load already running is not repeated. */
internal fun loadOptions(
    scope: CoroutineScope,
    optionsLoading: MutableState<Boolean>,
    options: MutableState<JobOptionsResponse?>,
    message: MutableState<String?>
) {
    if (optionsLoading.value) return
    optionsLoading.value = true
    scope.launch {
        try {
            val token = RetrofitClient.authToken ?: throw IllegalStateException("Please log in again")
            options.value = RetrofitClient.apiService.jobOptions("Bearer $token")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            message.value = jobError(e)
        } finally {
            optionsLoading.value = false
        }
    }
}
