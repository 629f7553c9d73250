package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable text lambdas for the create-job screen's buttons, dialogs and field labels.
internal object ComposableSingletonsCreateJobScreenKt {
    /**
     * Each RowScope lambda fills a button's content slot. Every val is built once with the object,
     * so each use passes the same instance instead of a new lambda on every recomposition.
     */
    internal val lambda15369420: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val lambdaNeg35757662: @Composable RowScope.() -> Unit = {
        Text("View jobs")
    }

    internal val lambdaNeg1385687093: @Composable RowScope.() -> Unit = {
        Text("Use contact")
    }

    internal val lambda1595450317: @Composable RowScope.() -> Unit = {
        Text("Keep current details")
    }

    internal val lambda1012166226: @Composable () -> Unit = {
        Text("Use selected client contact?")
    }

    internal val lambdaNeg1149517270: @Composable RowScope.() -> Unit = {
        Text("Review shared pin")
    }

    internal val lambda1831620140: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Plain () -> Unit version of this text, for a title or label slot that gives no row scope.
     */
    internal val lambda1248336049: @Composable () -> Unit = {
        Text("Client location from WhatsApp")
    }

    internal val lambdaNeg295262910: @Composable () -> Unit = {
        Text("Shared location link")
    }

    internal val lambdaNeg1195359323: @Composable RowScope.() -> Unit = {
        Text("Paste link")
    }

    internal val lambdaNeg127910948: @Composable RowScope.() -> Unit = {
        Text("Open WhatsApp")
    }

    internal val lambdaNeg281684003: @Composable RowScope.() -> Unit = {
        Text("Choose pin manually")
    }

    internal val lambdaNeg913347447: @Composable RowScope.() -> Unit = {
        Text("Discard draft")
    }

    internal val lambda2067789963: @Composable RowScope.() -> Unit = {
        Text("Keep draft")
    }

    internal val lambda1484505872: @Composable () -> Unit = {
        Text("Discard saved draft?")
    }

    /**
     * This text tells the user what discarding removes and what it leaves alone. Keep it in step
     * with what the discard action actually does.
     */
    internal val lambdaNeg1319892719: @Composable () -> Unit = {
        Text("This removes the saved form from this phone. The fields currently on screen remain available. It does not delete any server job or unconfirmed attempt.")
    }

    internal val lambda206203783: @Composable RowScope.() -> Unit = {
        Text("Back to jobs")
    }

    internal val lambdaNeg369387278: @Composable RowScope.() -> Unit = {
        Text("Save draft on phone")
    }

    internal val lambda1652023152: @Composable RowScope.() -> Unit = {
        Text("Discard saved draft")
    }

    /**
     * The asterisk is part of the displayed label text. The optional field further down says
     * "(optional)" instead.
     */
    internal val lambdaNeg1065547958: @Composable () -> Unit = {
        Text("Customer name *")
    }

    internal val lambdaNeg730687885: @Composable () -> Unit = {
        Text("Customer mobile *")
    }

    internal val lambda1907171154: @Composable () -> Unit = {
        Text("Site address")
    }

    internal val lambda749060005: @Composable () -> Unit = {
        Text("Include door number, street, area, city and PIN code, or use a Maps link below.")
    }

    internal val lambda250062897: @Composable () -> Unit = {
        Text("Google Maps link (optional)")
    }

    internal val lambdaNeg908048252: @Composable () -> Unit = {
        Text("Paste the customer's shared place or pin. If provided, this link determines the job location.")
    }

    /**
     * Same text as the title lambda above, but with a RowScope receiver for a button. The two
     * can't be shared while their receiver types differ.
     */
    internal val lambda902686458: @Composable RowScope.() -> Unit = {
        Text("Client location from WhatsApp")
    }

    internal val lambdaNeg754421799: @Composable RowScope.() -> Unit = {
        Text("Choose client site on map")
    }

    internal val lambdaNeg1407045360: @Composable () -> Unit = {
        Text("Service category *")
    }

    internal val lambda1230813679: @Composable () -> Unit = {
        Text("Work description *")
    }

    internal val lambda80166548: @Composable () -> Unit = {
        Text("Reason for Site Visit permission *")
    }

    internal val lambdaNeg886405259: @Composable RowScope.() -> Unit = {
        Text("Refresh options")
    }

    internal val lambdaNeg978867408: @Composable RowScope.() -> Unit = {
        Text("Refresh employees")
    }

    internal val lambdaNeg1576941709: @Composable () -> Unit = {
        Text("Reason for manual assignment *")
    }
}
