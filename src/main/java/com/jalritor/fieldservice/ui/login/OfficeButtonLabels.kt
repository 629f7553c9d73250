package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by OfficeButton.
 */
object OfficeButtonLabels {
    // Label of the office dashboard button.
    internal val openOfficeButton: @Composable RowScope.() -> Unit = {
        Text("Open CRM / office dashboard")
    }
}
