/*
 * Holds fixed-text composable lambdas for skill review controls. Each one renders a single Text.
 * Those with a RowScope receiver match the content slot type of Material3 buttons, and the
 * receiverless ones match label slots such as a text field's label.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reviewSkillsButton: @Composable RowScope.() -> Unit = {
    Text("Review skills")
}

internal val withdrawRequestButton: @Composable RowScope.() -> Unit = {
    Text("Withdraw pending request")
}

internal val experienceNoteLabel: @Composable () -> Unit = {
    Text("Experience / note (optional)")
}

internal val submitSkillsButton: @Composable RowScope.() -> Unit = {
    Text("Submit skills for confirmation")
}

internal val refreshSkillsButton: @Composable RowScope.() -> Unit = {
    Text("Refresh skills")
}

internal val approveButton: @Composable RowScope.() -> Unit = {
    Text("Approve")
}

internal val rejectRequestButton: @Composable RowScope.() -> Unit = {
    Text("Reject request")
}

/**
 * Receiverless, so it cannot be passed where a RowScope content lambda is expected.
 */
internal val reviewReasonLabel: @Composable () -> Unit = {
    Text("Review reason *")
}
