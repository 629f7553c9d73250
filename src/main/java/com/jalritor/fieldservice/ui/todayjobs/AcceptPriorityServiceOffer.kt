package com.jalritor.fieldservice.ui.todayjobs

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.PriorityServiceAccept
import com.jalritor.fieldservice.network.PriorityServiceOffer
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.captureStatusLocation

import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun acceptPriorityServiceOffer(
    context: Context,
    account: BackgroundJobSync.Account,
    auth: String,
    offer: PriorityServiceOffer,
    revisionState: MutableIntState,
    onOpenJob: (Job) -> Unit,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val location = captureStatusLocation(context)
        // Stop if the signed-in account changed while suspended.
        if (BackgroundJobSync.account() != account) return
        val api = RetrofitClient.serviceFor(account.server)
        val result = api.acceptPriorityService(
            authorization = auth,
            id = offer.id,
            request = PriorityServiceAccept(UUID.randomUUID().toString(), location),
        )
        // Checked again after the request. If the account changed, the reply is dropped: no
        // revision bump and no job opened.
        if (BackgroundJobSync.account() != account) return
        // Sync is requested and polling restarts before the accepted job opens, so local job data
        // and the offer list catch up with the server. The bump happens even when the reply holds
        // no job.
        BackgroundJobSync.requestSync(context)
        revisionState.intValue = revisionState.intValue + 1
        result.job?.let(onOpenJob)
    } catch (error: CancellationException) {
        // Cancellation propagates and is not reported as a failure.
        throw error
    } catch (error: Exception) {
        reportActionFailure(errorState, error)
    } finally {
        busyState.value = false
    }
}
