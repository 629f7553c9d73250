/*
 * Holds the fixed English text for the job progress controls as ready-made composable lambdas that
 * can be passed straight into Material3 slots. Field labels take no receiver, while button
 * contents have a RowScope receiver to match a Button's content slot type.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object JobProgressControlsLabels {
    val workCompletedLabel: @Composable () -> Unit = { Text("Work completed *") }

    val saveWorkNotesButton: @Composable RowScope.() -> Unit = { Text("Save work notes on phone") }

    val postponeJobButton: @Composable RowScope.() -> Unit = { Text("Postpone job") }

    val markPendingButton: @Composable RowScope.() -> Unit = { Text("Mark pending") }

    val continueNextDayButton: @Composable RowScope.() -> Unit = { Text("Continue next day") }

    /**
     * The 1–480 range and the date format below appear only in the label text; nothing in this
     * object enforces them.
     */
    val expectedArrivalLabel: @Composable () -> Unit = { Text("Expected arrival in minutes (1–480) *") }

    val dateLabel: @Composable () -> Unit = { Text("Date (YYYY-MM-DD) *") }

    val reasonLabel: @Composable () -> Unit = { Text("Reason *") }

    val saveReasonButton: @Composable RowScope.() -> Unit = { Text("Save reason on phone") }

    val confirmButton: @Composable RowScope.() -> Unit = { Text("Confirm") }

    val cancelButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
