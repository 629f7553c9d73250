package com.jalritor.fieldservice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// START: ComposableSingletonsLocalNetworkAccess
object `ComposableSingletons$LocalNetworkAccessKt` {
    /**
     * Label content held once in this object, so every use shares the same lambda instance.
     */
    internal val `lambda$1812302801`: @Composable RowScope.() -> Unit = {
        Text("Allow local server access")
    }

    internal val `lambda$-622366342`: @Composable RowScope.() -> Unit = {
        Text("Open app permissions")
    }
}
// END: ComposableSingletonsLocalNetworkAccess
