/*
 * Holds fixed-text composable lambdas for the user directory and add-employee screens, each
 * rendering a single Text. RowScope-receiver values are shaped for button content slots, and
 * receiverless values for titles and field labels.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Three separate values in this file render "Close". Editing one leaves the others unchanged, so
 * each call site can be relabeled on its own.
 */
internal val closeDirectoryButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}

internal val userManagementTitle: @Composable () -> Unit = {
    Text("User Management")
}

internal val searchFieldLabel: @Composable () -> Unit = {
    Text("Search name or employee ID")
}

internal val manageEmployeeButton: @Composable RowScope.() -> Unit = {
    Text("Manage employee")
}

internal val refreshEmployeesButton: @Composable RowScope.() -> Unit = {
    Text("Refresh employees")
}

internal val addEmployeeButton: @Composable RowScope.() -> Unit = {
    Text("Add employee")
}

internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Has the same text as addEmployeeButton but no RowScope receiver, so it suits title slots rather
 * than button content.
 */
internal val addEmployeeTitle: @Composable () -> Unit = {
    Text("Add employee")
}

internal val fullNameLabel: @Composable () -> Unit = {
    Text("Full name *")
}

internal val mobileLabel: @Composable () -> Unit = {
    Text("Mobile (optional)")
}

internal val emailLabel: @Composable () -> Unit = {
    Text("Email (optional)")
}

internal val closeDialogButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}

internal val generatePasswordLinkButton: @Composable RowScope.() -> Unit = {
    Text("Generate password setup link")
}

/**
 * Differs from reviewReasonLabel in SkillControlsLabels only in its text; both are receiverless
 * label lambdas.
 */
internal val reasonLabel: @Composable () -> Unit = {
    Text("Reason *")
}

internal val shareLinkButton: @Composable RowScope.() -> Unit = {
    Text("Share link")
}

internal val closeShareDialogButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}
