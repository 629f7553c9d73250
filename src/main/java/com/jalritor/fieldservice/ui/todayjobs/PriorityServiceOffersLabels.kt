/*
 * Supplies fixed English captions for the urgent-offer actions as composable lambdas. The button
 * captions take a RowScope receiver so they fit Material 3 button content, and the last two take
 * no receiver.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PriorityServiceOffersLabels {
    internal val openCurrentSiteButton: @Composable RowScope.() -> Unit = {
        Text("Open current site to pause")
    }

    internal val declineWithReasonButton: @Composable RowScope.() -> Unit = {
        Text("Decline with reason")
    }

    internal val refreshUrgentOffersButton: @Composable RowScope.() -> Unit = {
        Text("Refresh urgent offers")
    }

    internal val declineOfferButton: @Composable RowScope.() -> Unit = {
        Text("Decline offer")
    }

    internal val keepOfferButton: @Composable RowScope.() -> Unit = {
        Text("Keep offer")
    }

    /**
     * With no receiver, this lambda and the next one fit slots typed as a plain composable rather
     * than as button content, and the button captions above will not fit those slots.
     */
    internal val declineUrgentOfferText: @Composable () -> Unit = {
        Text("Decline urgent offer")
    }

    internal val reasonText: @Composable () -> Unit = {
        Text("Reason")
    }
}
