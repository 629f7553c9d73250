package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content for the duty updates refresh button.
 */
internal object DutyUpdatesSingletons {

    /**
     * Held once, so every refresh button receives the same lambda instance.
     */
    internal val refreshDutyUpdates: @Composable RowScope.() -> Unit = { Text("Refresh duty updates") }
}
