/*
 * Holds the text labels for three buttons (review in Add job, open Pilot, cancel). Each is a
 * RowScope lambda that shows one Text, so it can serve as a Compose button's content slot.
 */
package com.jalritor.fieldservice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ClientLocationActivityLabels {
    internal val reviewInAddJobButton: @Composable RowScope.() -> Unit = {
        Text("Review in Add job")
    }

    internal val openPilotButton: @Composable RowScope.() -> Unit = {
        Text("Open Pilot")
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
