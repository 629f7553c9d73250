package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas are created once and reused, so recomposition always sees an unchanged reference.
 */
object `ComposableSingletons$PriorityServiceOffersKt` {
    internal val openCurrentSiteButtonKt: @Composable RowScope.() -> Unit = {
        Text("Open current site to pause")
    }

    internal val declineWithReasonButtonKt: @Composable RowScope.() -> Unit = {
        Text("Decline with reason")
    }

    internal val refreshUrgentOffersButtonKt: @Composable RowScope.() -> Unit = {
        Text("Refresh urgent offers")
    }

    internal val declineOfferButtonKt: @Composable RowScope.() -> Unit = {
        Text("Decline offer")
    }

    internal val keepOfferButtonKt: @Composable RowScope.() -> Unit = {
        Text("Keep offer")
    }

    /**
     * Without a RowScope receiver, this and the next fit plain composable slots, not button
     * content.
     */
    internal val declineUrgentOfferTextKt: @Composable () -> Unit = {
        Text("Decline urgent offer")
    }

    internal val reasonTextKt: @Composable () -> Unit = {
        Text("Reason")
    }
}
