package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.network.PriorityServiceDecision
import com.jalritor.fieldservice.network.PriorityServiceOffer
import com.jalritor.fieldservice.network.RetrofitClient

import java.util.concurrent.CancellationException

internal suspend fun declinePriorityServiceOffer(
    account: BackgroundJobSync.Account,
    auth: String,
    offer: PriorityServiceOffer,
    reasonState: MutableState<String>,
    declineState: MutableState<PriorityServiceOffer?>,
    revisionState: MutableIntState,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val api = RetrofitClient.serviceFor(account.server)
        api.declinePriorityService(
            authorization = auth,
            id = offer.id,
            request = PriorityServiceDecision(reasonState.value.trim()),
        )
        // Reached only after the call returns. On failure the offer stays in declineState and the
        // reason is kept.
        declineState.value = null
        revisionState.intValue = revisionState.intValue + 1
    } catch (error: CancellationException) {
        // Cancellation propagates. Other errors go to errorState.
        throw error
    } catch (error: Exception) {
        reportActionFailure(errorState, error)
    } finally {
        busyState.value = false
    }
}
