/*
 * Keeps fixed-text composable lambdas for a job-assignment dialog; the RowScope ones match
 * Material3 button content, while the reason label takes no receiver.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AssignJobDialogComposables {
    val refreshPeopleButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Refresh people")
    }
    val reasonLabel: @Composable () -> Unit = { Text("Reason *") }
    val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
}
