/*
 * Defines fixed Compose label lambdas, each rendering one Text with a hard-coded English string.
 * Those with a RowScope receiver fit the content slot of Material3 buttons, and the plain ones fit
 * slot parameters such as a dialog's title and text.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels and dialog texts used by the manager recovery panel.
internal val checkSavedStatusButton: @Composable RowScope.() -> Unit = {
    Text("Check saved status")
}

/**
 * Each top-level val is created once, so every caller shares the same lambda instance across
 * recompositions.
 */
internal val retrySavedAttemptButton: @Composable RowScope.() -> Unit = {
    Text("Retry saved attempt")
}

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
 * Title and body labels take no RowScope receiver, so they cannot be passed where a button content
 * slot is expected.
 */
internal val removeAttemptTitle: @Composable () -> Unit = {
    Text("Remove this saved attempt?")
}

/**
 * No maxLines is set, so Text's default lets this long warning wrap and show in full.
 */
internal val removeAttemptText: @Composable () -> Unit = {
    Text("This only removes retry information from this phone. It does not undo a job or assignment already saved on the server. Review the job before removing an uncertain attempt.")
}

internal val removeEarlierAttemptButton: @Composable RowScope.() -> Unit = {
    Text("Remove earlier attempt")
}

internal val removeEarlierInformationButton: @Composable RowScope.() -> Unit = {
    Text("Remove earlier information")
}

/**
 * Same text as keepAttemptButton but a separate value, so editing one leaves the other
 * unchanged.
 */
internal val keepEarlierAttemptButton: @Composable RowScope.() -> Unit = {
    Text("Keep attempt")
}

internal val removeEarlierAttemptTitle: @Composable () -> Unit = {
    Text("Remove earlier retry information?")
}

internal val removeEarlierAttemptText: @Composable () -> Unit = {
    Text("First verify the job on the original server. Removing this phone's record does not cancel or undo work already saved there.")
}
