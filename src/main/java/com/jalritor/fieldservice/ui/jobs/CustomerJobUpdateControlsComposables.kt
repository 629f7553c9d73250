/*
 * Supplies fixed-text composable lambdas for controls that update a customer job; each RowScope
 * lambda matches the content parameter type of Material3 buttons, so it can be passed directly.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CustomerJobUpdateControlsComposables {
    val requestCustomerRecheckButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Request customer recheck")
    }
    val customerApprovalsButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Customer approvals & SMS")
    }
    val refreshCustomerApprovalsButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Refresh customer approvals")
    }
    val recordResolutionButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Record resolution for customer recheck")
    }
    val cancelButtonText: @Composable (RowScope.() -> Unit) = { Text("Cancel") }
    /**
     * Unlike the button texts, these two labels take no RowScope receiver, so they suit parameters
     * typed as plain composables, such as a text field label.
     */
    val askCustomerToRecheckLabel: @Composable () -> Unit = { Text("Ask customer to recheck") }
    val resolutionDetailsLabel: @Composable () -> Unit = { Text("Resolution details *") }
}
