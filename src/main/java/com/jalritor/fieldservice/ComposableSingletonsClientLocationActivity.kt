package com.jalritor.fieldservice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// START: ComposableSingletonsClientLocationActivity
object `ComposableSingletons$ClientLocationActivityKt` {
    /**
     * Label content kept as one shared instance, so the same lambda is reused on every
     * recomposition instead of being rebuilt.
     */
    internal val `lambda$1810477443`: @Composable RowScope.() -> Unit = {
        Text("Review in Add job")
    }

    internal val `lambda$1567594666`: @Composable RowScope.() -> Unit = {
        Text("Open Pilot")
    }

    internal val `lambda$-1377875759`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
// END: ComposableSingletonsClientLocationActivity
