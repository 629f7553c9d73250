package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by OfficeButton.
 */
object `ComposableSingletons$OfficeButtonKt` {
    // Label of the office dashboard button.
    internal val `lambda$-1011877001`: @Composable RowScope.() -> Unit = {
        Text("Open CRM / office dashboard")
    }
}
