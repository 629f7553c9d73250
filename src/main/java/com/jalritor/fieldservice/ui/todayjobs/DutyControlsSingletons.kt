/*
 * Holds text composables for the duty control buttons as RowScope lambdas created once in the
 * object; only the first label varies, reading TrackingState.active each time it composes.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalritor.fieldservice.TrackingState

/**
 * Shared composable content for the duty control buttons.
 */
internal object DutyControlsSingletons {

    // Label depends on whether tracking is already active.
    internal val startOrCheckDuty: @Composable RowScope.() -> Unit =
        { Text(if (TrackingState.active) "Check duty status" else "Start duty") }

    /**
     * This label and the ones below are fixed strings with no state reads, so they never change
     * between compositions.
     */
    internal val endDuty: @Composable RowScope.() -> Unit = { Text("End duty") }

    internal val stopPhoneSharing: @Composable RowScope.() -> Unit = { Text("Stop phone sharing") }

    internal val startRecoveryCheck: @Composable RowScope.() -> Unit = { Text("Start recovery check") }

    internal val checkLocationRecovery: @Composable RowScope.() -> Unit =
        { Text("Check location recovery") }
}
