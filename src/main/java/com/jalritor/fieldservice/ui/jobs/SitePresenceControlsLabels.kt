/*
 * Holds the fixed English text for site presence controls as top-level composable lambdas, each
 * built once when the file is initialised so every caller shares one instance. Those typed with a
 * RowScope receiver fit row-based content slots such as Material 3 button content; the plain ones
 * fit slots like text field labels or dialog titles.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val reasonToLeaveLabel: @Composable () -> Unit = {
            Text("Reason to leave this site *")
        }

internal val requestDepartureApprovalText: @Composable RowScope.() -> Unit = {
            Text("Request departure approval")
        }

internal val refreshSiteVerificationText: @Composable RowScope.() -> Unit = {
            Text("Refresh site verification")
        }

internal val siteDeparturesApprovalsText: @Composable RowScope.() -> Unit = {
                Text("Site departures & approvals")
            }

internal val refreshSiteRequestsText: @Composable RowScope.() -> Unit = {
                Text("Refresh site requests")
            }

internal val reviewDepartureText: @Composable RowScope.() -> Unit = {
                        Text("Review departure")
                    }

internal val approveDepartureText: @Composable RowScope.() -> Unit = {
                        Text("Approve departure")
                    }

internal val rejectText: @Composable RowScope.() -> Unit = {
                        Text("Reject")
                    }

internal val cancelText: @Composable RowScope.() -> Unit = {
                        Text("Cancel")
                    }

/**
 * Shows the same words as reviewDepartureText but has no RowScope receiver, so it can be passed
 * where no row scope exists.
 */
internal val reviewDepartureDialogText: @Composable () -> Unit = {
                Text("Review departure")
            }

internal val managementReasonLabel: @Composable () -> Unit = {
                Text("Management reason *")
            }
