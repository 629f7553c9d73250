/*
 * Holds fixed English captions for the profile and team-availability controls, each a composable
 * lambda that emits one Text. Most take a RowScope receiver, which fits row-content slots such as
 * a Material3 Button's content. hoursLabel and reasonLabel take no receiver, which fits plain
 * slots such as a text field's label.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ProfileControlsLabels {
    val availableLabel: @Composable RowScope.() -> Unit = { Text("Available") }
    val busyLabel: @Composable RowScope.() -> Unit = { Text("Busy") }
    val refreshProfileLabel: @Composable RowScope.() -> Unit = { Text("Refresh profile") }
    val viewOvertimeApprovalsLabel: @Composable RowScope.() -> Unit = { Text("View overtime approvals") }
    val teamAvailabilityLabel: @Composable RowScope.() -> Unit = { Text("Team availability & overtime") }
    val approveShiftExtensionLabel: @Composable RowScope.() -> Unit = { Text("Approve shift extension") }
    val refreshTeamLabel: @Composable RowScope.() -> Unit = { Text("Refresh team") }
    val approveLabel: @Composable RowScope.() -> Unit = { Text("Approve") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * The 1–12 range and the asterisk below are caption text only, and nothing in this object
     * checks the entered values.
     */
    val hoursLabel: @Composable () -> Unit = { Text("Hours (1–12)") }
    val reasonLabel: @Composable () -> Unit = { Text("Reason *") }
}
