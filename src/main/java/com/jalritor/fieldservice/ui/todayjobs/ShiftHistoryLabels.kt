/*
 * Holds fixed captions for the overtime-approvals view. closeLabel and refreshApprovalsLabel take
 * a RowScope receiver for row-content slots, while overtimeApprovalsTitle takes none, which fits
 * title slots.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ShiftHistoryLabels {
    val closeLabel: @Composable RowScope.() -> Unit = { Text("Close") }
    val overtimeApprovalsTitle: @Composable () -> Unit = { Text("Overtime approvals") }
    val refreshApprovalsLabel: @Composable RowScope.() -> Unit = { Text("Refresh approvals") }
}
