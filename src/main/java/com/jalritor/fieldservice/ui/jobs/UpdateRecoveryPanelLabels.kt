/*
 * Supplies fixed text blocks for the update recovery panel's remove-attempt flow. Each lives as
 * one stored lambda in this object, so every use shares the same instance.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text content for the buttons and the remove-confirmation dialog of the update recovery panel.
internal object UpdateRecoveryPanelLabels {
    /**
     * The RowScope receiver lets these three labels fill a row-shaped content slot, such as a
     * button's.
     */
    internal val removeSavedAttemptButton: @Composable RowScope.() -> Unit = {
        Text("Remove saved attempt")
    }
    internal val removeAttemptButton: @Composable RowScope.() -> Unit = {
        Text("Remove attempt")
    }
    internal val keepAttemptButton: @Composable RowScope.() -> Unit = {
        Text("Keep attempt")
    }
    /**
     * Without a receiver, these two suit plain title and text slots.
     */
    internal val removeAttemptTitle: @Composable () -> Unit = {
        Text("Remove this saved attempt?")
    }
    internal val removeAttemptText: @Composable () -> Unit = {
        Text("This removes only the retry information from this phone. It does not undo any server update. Check the job or ask your Team Lead before removing an uncertain attempt.")
    }
}
