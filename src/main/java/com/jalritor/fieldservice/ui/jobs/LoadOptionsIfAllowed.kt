/*
 * Starts loading the job options in the given scope only when the user may create jobs. Otherwise
 * the loading flag, the options and the message stay untouched.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.JobOptionsResponse
import kotlinx.coroutines.CoroutineScope

internal fun loadOptionsIfAllowed(
    canCreate: Boolean,
    scope: CoroutineScope,
    optionsLoading: MutableState<Boolean>,
    options: MutableState<JobOptionsResponse?>,
    message: MutableState<String?>
) {
    if (canCreate) {
        loadOptions(
            scope,
            optionsLoading,
            options,
            message
        )
    }
}
