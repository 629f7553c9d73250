/*
 * Holds one object whose properties are composable lambdas that other screen code passes into
 * button, chip, dialog, card-body and lazy-list slots. The receiver type of each lambda sets where
 * it fits: RowScope for button content, ColumnScope for card bodies, LazyItemScope for list items,
 * and no receiver for dialog and chip text. Each card property wraps a matching content property
 * in SectionCard. Because every lambda is built once when the object loads, callers reuse the same
 * instance on every recomposition. Only the location-sharing blocks read changing state, from
 * TrackingState.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalritor.fieldservice.TrackingState
import com.jalritor.fieldservice.ui.components.FieldGlyph
import com.jalritor.fieldservice.ui.components.FieldIcon
import com.jalritor.fieldservice.ui.components.SectionCard
import com.jalritor.fieldservice.ui.components.SectionHeading
import com.jalritor.fieldservice.ui.components.StatusBadge
import com.jalritor.fieldservice.ui.jobs.CustomerWorkManagementControls
import com.jalritor.fieldservice.ui.jobs.SiteManagementControls
import com.jalritor.fieldservice.ui.users.SkillControls

// Shared composable content blocks (button labels, dialog texts and section cards) of the Today jobs screen.
internal object TodayJobsScreenContent {
    /**
     * The RowScope receiver lets this lambda be passed straight in as a button's content.
     */
    internal val signOutButton: @Composable RowScope.() -> Unit = {
        Text(text = "Sign out")
    }

    internal val cancelSignOutButton: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Has no receiver, so it fits slots that expect a plain composable, such as a dialog title or
     * message.
     */
    internal val signOutTitle: @Composable () -> Unit = {
        Text(text = "Sign out?")
    }

    /**
     * Warns that signing out stops this phone's location sharing. It also says unconfirmed updates
     * stay on the device for this account.
     */
    internal val signOutText: @Composable () -> Unit = {
        Text(text = "Use End duty first if your shift is finished. Signing out stops this phone's location sharing. Unconfirmed updates stay on this phone for this account until resolved.")
    }

    internal val materialsButton: @Composable RowScope.() -> Unit = {
        Text(text = "My materials & signed receipts")
    }

    internal val homeOfficeToolsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Open office tools")
    }

    /**
     * Modifier.weight is only available in RowScope. Here a weighted Spacer takes all leftover row
     * width, which pushes the arrow glyph to the far end. The glyph uses the onPrimary tint so it
     * reads against a primary-coloured container.
     */
    internal val viewJobsButton: @Composable RowScope.() -> Unit = {
        Text(text = "View jobs")
        Spacer(modifier = Modifier.weight(1f))
        FieldGlyph(icon = FieldIcon.ARROW, tint = MaterialTheme.colorScheme.onPrimary)
    }

    internal val homeCreateJobButton: @Composable RowScope.() -> Unit = {
        Text(text = "Create job")
    }

    /**
     * Stacks the skill, site and customer-work control groups in this fixed order inside the
     * card's column.
     */
    internal val approvalsContent: @Composable ColumnScope.() -> Unit = {
        SkillControls()
        SiteManagementControls()
        CustomerWorkManagementControls()
    }

    /**
     * The LazyItemScope receiver lets a lazy list use this as an item body. It wraps
     * approvalsContent in a titled SectionCard.
     */
    internal val approvalsCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Approvals & updates", content = approvalsContent)
    }

    internal val dutyContent: @Composable ColumnScope.() -> Unit = {
        DutyUpdates()
    }

    internal val dutyCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Duty & attendance", content = dutyContent)
    }

    /**
     * Renders the same AttendanceCorrectionReviews as teamAttendanceReviewContent, under the same
     * card title, but as a separate lambda instance.
     */
    internal val attendanceReviewContent: @Composable ColumnScope.() -> Unit = {
        AttendanceCorrectionReviews()
    }

    internal val attendanceReviewCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Attendance review", content = attendanceReviewContent)
    }

    internal val officeToolsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Open office tools")
    }

    /**
     * The plain receiver suits chip label slots. The Today and All jobs chips differ only in their
     * text.
     */
    internal val todayChip: @Composable () -> Unit = {
        Text(text = "Today")
    }

    internal val allJobsChip: @Composable () -> Unit = {
        Text(text = "All jobs")
    }

    internal val refreshButton: @Composable RowScope.() -> Unit = {
        Text(text = "Refresh")
    }

    /**
     * The search glyph is fixed at 18dp with a 6dp gap before the History label, so the icon does
     * not scale with the text.
     */
    internal val searchButton: @Composable RowScope.() -> Unit = {
        FieldGlyph(FieldIcon.SEARCH, Modifier.size(size = 18.dp))
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = "History")
    }

    internal val savedUpdatesButton: @Composable RowScope.() -> Unit = {
        Text(text = "Saved updates")
    }

    internal val createJobButton: @Composable RowScope.() -> Unit = {
        Text(text = "Create job")
    }

    internal val viewAllJobsButton: @Composable RowScope.() -> Unit = {
        Text(text = "View all jobs")
    }

    internal val reviewMySkillsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Review my skills")
    }

    internal val emptyListCreateJobButton: @Composable RowScope.() -> Unit = {
        Text(text = "Create job")
    }

    /**
     * Only states the 500-job cap and open-first order. This block does not enforce either of
     * them.
     */
    internal val jobLimitNote: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Showing up to 500 jobs, with open jobs first.", style = MaterialTheme.typography.bodySmall)
    }

    internal val yourDutyHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "Your duty", subtitle = "Stay available and keep your location sharing clear.")
    }

    /**
     * Reads TrackingState.active, message and lastUploadAt on each composition. The badge shows
     * ACTIVE or OFF_DUTY from the active flag alone. lastUploadAt is copied into a local so Kotlin
     * can smart-cast it to non-null. timeLabel is therefore called only when a time exists;
     * otherwise no last-update line is shown.
     */
    internal val locationSharingContent: @Composable ColumnScope.() -> Unit = {
        StatusBadge(text = if (TrackingState.active) "ACTIVE" else "OFF_DUTY")
        Text(text = TrackingState.message, style = MaterialTheme.typography.bodyMedium)
        val lastUploadAt = TrackingState.lastUploadAt
        if (lastUploadAt != null) {
            Text(text = "Last server update: " + timeLabel(lastUploadAt), style = MaterialTheme.typography.bodySmall)
        }
    }

    /**
     * The subtitle is chosen from the same active flag as the badge in locationSharingContent.
     * Positional arguments are title, subtitle, then content.
     */
    internal val locationSharingCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            "Location sharing",
            if (TrackingState.active) "Sharing is running on this phone." else "Location sharing is off on this phone.",
            locationSharingContent,
        )
    }

    /**
     * NotificationControls appears three times in this object: inside this duty card, inside the
     * account card, and bare as a list item in updatesNotificationControls.
     */
    internal val dutyNotificationsContent: @Composable ColumnScope.() -> Unit = {
        NotificationControls()
    }

    internal val dutyNotificationsCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Notifications", content = dutyNotificationsContent)
    }

    internal val yourUpdatesHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "Your updates", subtitle = "Attendance and work notices for your day.")
    }

    internal val attendanceHistoryContent: @Composable ColumnScope.() -> Unit = {
        PersonalAttendancePanel()
    }

    internal val attendanceHistoryCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Attendance history & requests", content = attendanceHistoryContent)
    }

    internal val goToMyJobsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Go to my jobs")
    }

    /**
     * Emits NotificationControls directly as a list item, without a surrounding SectionCard,
     * unlike the duty and account variants.
     */
    internal val updatesNotificationControls: @Composable LazyItemScope.() -> Unit = {
        NotificationControls()
    }

    internal val teamWorkspaceHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "Team workspace", subtitle = "Manage people, qualifications and availability.")
    }

    /**
     * TeamControls fills the body of the Team availability card.
     */
    internal val teamAvailabilityContent: @Composable ColumnScope.() -> Unit = {
        TeamControls()
    }

    internal val teamAvailabilityCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Team availability", content = teamAvailabilityContent)
    }

    internal val teamAttendanceReviewContent: @Composable ColumnScope.() -> Unit = {
        AttendanceCorrectionReviews()
    }

    internal val teamAttendanceReviewCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Attendance review", content = teamAttendanceReviewContent)
    }

    internal val skillsContent: @Composable ColumnScope.() -> Unit = {
        SkillControls()
    }

    /**
     * Passes title, subtitle and content positionally. The subtitle tells users that a CEO or Team
     * Lead confirms selected skills.
     */
    internal val skillsCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            "Skills & qualifications",
            "Select your skills for CEO or Team Lead confirmation.",
            skillsContent,
        )
    }

    internal val accountNotificationsContent: @Composable ColumnScope.() -> Unit = {
        NotificationControls()
    }

    internal val accountNotificationsCard: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Notifications", content = accountNotificationsContent)
    }

    /**
     * Labelled for both sign-out and account switching, unlike signOutButton.
     */
    internal val changeAccountButton: @Composable RowScope.() -> Unit = {
        Text(text = "Sign out / change account")
    }

    /**
     * Passing no progress value gives Material3's indeterminate bar, which stretches to the full
     * item width.
     */
    internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val tryAgainButton: @Composable RowScope.() -> Unit = {
        Text(text = "Try again")
    }

    /**
     * Adds 8dp of empty space as its own list item, typically at the end of a lazy list.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 8.dp))
    }

    internal val closeDetailButton: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    /**
     * Only the label is shown; the click action is set by whatever button receives this content.
     */
    internal val callCustomerButton: @Composable RowScope.() -> Unit = {
        Text(text = "Call customer")
    }

    internal val directionsButton: @Composable RowScope.() -> Unit = {
        Text(text = "Directions")
    }
}
