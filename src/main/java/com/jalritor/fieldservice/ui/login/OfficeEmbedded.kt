package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so each of these values can
 * be passed directly as a button's content.
 */
internal val backToOfficeButtonText: @Composable RowScope.() -> Unit = { Text("Back to office") }
internal val reloadButtonText: @Composable RowScope.() -> Unit = { Text("Reload") }
/**
 * Plain () -> Unit values match dialog title and text slots such as AlertDialog's, and cannot be
 * used where a RowScope receiver is expected.
 */
internal val reloadOfficeToolsTitle: @Composable () -> Unit = { Text("Reload office tools?") }
internal val unsavedEditsWarning: @Composable () -> Unit = {
    Text("Unsaved edits and unconfirmed attempts on this page may be lost. Save or confirm them before reloading.")
}
internal val reloadConfirmButtonText: @Composable RowScope.() -> Unit = { Text("Reload") }
internal val keepEditingReloadButtonText: @Composable RowScope.() -> Unit = { Text("Keep editing") }
internal val unsavedEditsCloseWarning: @Composable () -> Unit = {
    Text("Unsaved edits on this page will be lost. Saved records remain available.")
}
internal val keepEditingCloseButtonText: @Composable RowScope.() -> Unit = { Text("Keep editing") }
internal val closeOfficeButtonText: @Composable RowScope.() -> Unit = { Text("Close office") }
internal val closeOfficeToolsTitle: @Composable () -> Unit = { Text("Close office tools?") }
internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val openExternalLinkTitle: @Composable () -> Unit = { Text("Open external link?") }
internal val openButtonText: @Composable RowScope.() -> Unit = { Text("Open") }
