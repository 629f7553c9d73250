/*
 * Holds the create-job screen's fixed English strings as ready-made composable lambdas, each
 * wrapping one Material 3 Text call. Values typed RowScope.() -> Unit fit the content slot of
 * Material 3 buttons, while plain () -> Unit values fit label, title and text slots. Each lambda
 * is a val on a Kotlin object, so it is created once and the same instance is passed on every
 * recomposition.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Cached composable text lambdas for the create-job screen's buttons, dialogs and field labels.
internal object CreateJobScreenLabels {
    /**
     * Button labels carry a RowScope receiver so they can be passed straight to a button's content
     * parameter; the plain function type would not fit that slot.
     */
    internal val backButton: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val viewJobsButton: @Composable RowScope.() -> Unit = {
        Text("View jobs")
    }

    internal val useContactButton: @Composable RowScope.() -> Unit = {
        Text("Use contact")
    }

    internal val keepCurrentDetailsButton: @Composable RowScope.() -> Unit = {
        Text("Keep current details")
    }

    /**
     * Dialog titles and field labels take no receiver, so they match slots such as an AlertDialog
     * title or an OutlinedTextField label.
     */
    internal val useContactTitle: @Composable () -> Unit = {
        Text("Use selected client contact?")
    }

    internal val reviewSharedPinButton: @Composable RowScope.() -> Unit = {
        Text("Review shared pin")
    }

    internal val cancelLocationButton: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val sharedLocationTitle: @Composable () -> Unit = {
        Text("Client location from WhatsApp")
    }

    internal val sharedLocationLinkLabel: @Composable () -> Unit = {
        Text("Shared location link")
    }

    internal val pasteLinkButton: @Composable RowScope.() -> Unit = {
        Text("Paste link")
    }

    internal val openWhatsAppButton: @Composable RowScope.() -> Unit = {
        Text("Open WhatsApp")
    }

    internal val choosePinManuallyButton: @Composable RowScope.() -> Unit = {
        Text("Choose pin manually")
    }

    internal val discardDraftButton: @Composable RowScope.() -> Unit = {
        Text("Discard draft")
    }

    internal val keepDraftButton: @Composable RowScope.() -> Unit = {
        Text("Keep draft")
    }

    internal val discardDraftTitle: @Composable () -> Unit = {
        Text("Discard saved draft?")
    }

    /**
     * The wording says discarding removes only the copy saved on the phone, not the fields on
     * screen, server jobs or unconfirmed attempts, so it must stay true to what the discard action
     * does.
     */
    internal val discardDraftText: @Composable () -> Unit = {
        Text("This removes the saved form from this phone. The fields currently on screen remain available. It does not delete any server job or unconfirmed attempt.")
    }

    internal val backToJobsButton: @Composable RowScope.() -> Unit = {
        Text("Back to jobs")
    }

    internal val saveDraftButton: @Composable RowScope.() -> Unit = {
        Text("Save draft on phone")
    }

    internal val discardSavedDraftButton: @Composable RowScope.() -> Unit = {
        Text("Discard saved draft")
    }

    /**
     * A trailing asterisk appears on the customer name, mobile, service category, work description
     * and both reason labels, but not on the site address or Maps link.
     */
    internal val customerNameLabel: @Composable () -> Unit = {
        Text("Customer name *")
    }

    internal val customerMobileLabel: @Composable () -> Unit = {
        Text("Customer mobile *")
    }

    internal val siteAddressLabel: @Composable () -> Unit = {
        Text("Site address")
    }

    internal val siteAddressHint: @Composable () -> Unit = {
        Text("Include door number, street, area, city and PIN code, or use a Maps link below.")
    }

    internal val mapsLinkLabel: @Composable () -> Unit = {
        Text("Google Maps link (optional)")
    }

    /**
     * Tells the user that a supplied link decides the job location, so this text should keep
     * matching how the location is resolved.
     */
    internal val mapsLinkHint: @Composable () -> Unit = {
        Text("Paste the customer's shared place or pin. If provided, this link determines the job location.")
    }

    /**
     * Same text as sharedLocationTitle, but with a RowScope receiver so it can serve as button
     * content rather than a dialog title.
     */
    internal val sharedLocationButton: @Composable RowScope.() -> Unit = {
        Text("Client location from WhatsApp")
    }

    internal val chooseSiteOnMapButton: @Composable RowScope.() -> Unit = {
        Text("Choose client site on map")
    }

    internal val serviceCategoryLabel: @Composable () -> Unit = {
        Text("Service category *")
    }

    internal val workDescriptionLabel: @Composable () -> Unit = {
        Text("Work description *")
    }

    internal val siteVisitReasonLabel: @Composable () -> Unit = {
        Text("Reason for Site Visit permission *")
    }

    internal val refreshOptionsButton: @Composable RowScope.() -> Unit = {
        Text("Refresh options")
    }

    internal val refreshEmployeesButton: @Composable RowScope.() -> Unit = {
        Text("Refresh employees")
    }

    internal val manualAssignmentReasonLabel: @Composable () -> Unit = {
        Text("Reason for manual assignment *")
    }
}
