package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by AccountAccessScreen.
 */
object `ComposableSingletons$AccountAccessScreenKt` {
    // Label of the sign-out button.
    internal val `lambda$-1837122315`: @Composable RowScope.() -> Unit = {
        Text("Sign out / change account")
    }
}
