package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by AccountAccessScreen.
 */
object AccountAccessScreenLabels {
    // Label of the sign-out button.
    internal val signOutButton: @Composable RowScope.() -> Unit = {
        Text("Sign out / change account")
    }
}
