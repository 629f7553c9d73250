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
internal object ComposableSingletonsTodayJobsScreen {
    /**
     * Each value is a fixed lambda held by this object, so every use receives the same instance.
     * Blocks typed on RowScope fill button content rows, and blocks typed on LazyItemScope are
     * whole list items.
     */
    internal val `lambda$-1773060748`: @Composable RowScope.() -> Unit = {
        Text(text = "Sign out")
    }

    internal val `lambda$386023346`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$-1342215987`: @Composable () -> Unit = {
        Text(text = "Sign out?")
    }

    /**
     * Tells the user that signing out stops location sharing, while unconfirmed updates stay on
     * the phone for this account.
     */
    internal val `lambda$-262673940`: @Composable () -> Unit = {
        Text(text = "Use End duty first if your shift is finished. Signing out stops this phone's location sharing. Unconfirmed updates stay on this phone for this account until resolved.")
    }

    internal val `lambda$2125006109`: @Composable RowScope.() -> Unit = {
        Text(text = "My materials & signed receipts")
    }

    internal val `lambda$-816571414`: @Composable RowScope.() -> Unit = {
        Text(text = "Open office tools")
    }

    /**
     * The weighted spacer pushes the arrow to the far end of the row. Its onPrimary tint suits a
     * button with a primary-coloured background.
     */
    internal val `lambda$1087092264`: @Composable RowScope.() -> Unit = {
        Text(text = "View jobs")
        Spacer(modifier = Modifier.weight(1f))
        FieldGlyph(icon = FieldIcon.ARROW, tint = MaterialTheme.colorScheme.onPrimary)
    }

    internal val `lambda$-2008777174`: @Composable RowScope.() -> Unit = {
        Text(text = "Create job")
    }

    /**
     * The controls are stacked in this order: skills, then sites, then customer work.
     */
    internal val `lambda$-1259107210`: @Composable ColumnScope.() -> Unit = {
        SkillControls()
        SiteManagementControls()
        CustomerWorkManagementControls()
    }

    /**
     * Places the three stacked controls above inside one card as a single list item.
     */
    internal val `lambda$163865742`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Approvals & updates", content = `lambda$-1259107210`)
    }

    internal val `lambda$-307275371`: @Composable ColumnScope.() -> Unit = {
        DutyUpdates()
    }

    internal val `lambda$1115697581`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Duty & attendance", content = `lambda$-307275371`)
    }

    internal val `lambda$644556468`: @Composable ColumnScope.() -> Unit = {
        AttendanceCorrectionReviews()
    }

    internal val `lambda$2067529420`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Attendance review", content = `lambda$644556468`)
    }

    internal val `lambda$-1544585275`: @Composable RowScope.() -> Unit = {
        Text(text = "Open office tools")
    }

    internal val `lambda$584436237`: @Composable () -> Unit = {
        Text(text = "Today")
    }

    internal val `lambda$987365046`: @Composable () -> Unit = {
        Text(text = "All jobs")
    }

    internal val `lambda$-1370946329`: @Composable RowScope.() -> Unit = {
        Text(text = "Refresh")
    }

    /**
     * An 18dp icon with a 6dp gap before the label.
     */
    internal val `lambda$-682595269`: @Composable RowScope.() -> Unit = {
        FieldGlyph(FieldIcon.SEARCH, Modifier.size(size = 18.dp))
        Spacer(modifier = Modifier.width(width = 6.dp))
        Text(text = "History")
    }

    internal val `lambda$1805182500`: @Composable RowScope.() -> Unit = {
        Text(text = "Saved updates")
    }

    internal val `lambda$605759390`: @Composable RowScope.() -> Unit = {
        Text(text = "Create job")
    }

    internal val `lambda$1932301869`: @Composable RowScope.() -> Unit = {
        Text(text = "View all jobs")
    }

    internal val `lambda$400579670`: @Composable RowScope.() -> Unit = {
        Text(text = "Review my skills")
    }

    internal val `lambda$-1073717143`: @Composable RowScope.() -> Unit = {
        Text(text = "Create job")
    }

    /**
     * This is only text; nothing here limits or sorts the list, so the wording must be kept in
     * step with the list it describes.
     */
    internal val `lambda$671634508`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Showing up to 500 jobs, with open jobs first.", style = MaterialTheme.typography.bodySmall)
    }

    internal val `lambda$-872550815`: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "Your duty", subtitle = "Stay available and keep your location sharing clear.")
    }

    /**
     * The badge, the message and the upload time all read TrackingState while composing, so they
     * can differ between one recomposition and the next.
     */
    internal val `lambda$898796722`: @Composable ColumnScope.() -> Unit = {
        StatusBadge(text = if (TrackingState.active) "ACTIVE" else "OFF_DUTY")
        Text(text = TrackingState.message, style = MaterialTheme.typography.bodyMedium)
        val lastUploadAt = TrackingState.lastUploadAt
        if (lastUploadAt != null) {
            // Omitted while no upload has happened yet, rather than showing an empty time.
            Text(text = "Last server update: " + timeLabel(lastUploadAt), style = MaterialTheme.typography.bodySmall)
        }
    }

    /**
     * The subtitle and the badge inside it both follow TrackingState.active, so they always agree.
     */
    internal val `lambda$-1718763830`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            "Location sharing",
            if (TrackingState.active) "Sharing is running on this phone." else "Location sharing is off on this phone.",
            `lambda$898796722`,
        )
    }

    internal val `lambda$663523184`: @Composable ColumnScope.() -> Unit = {
        NotificationControls()
    }

    internal val `lambda$-1954037368`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Notifications", content = `lambda$663523184`)
    }

    internal val `lambda$54203938`: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "Your updates", subtitle = "Attendance and work notices for your day.")
    }

    internal val `lambda$1825551475`: @Composable ColumnScope.() -> Unit = {
        PersonalAttendancePanel()
    }

    internal val `lambda$-792009077`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Attendance history & requests", content = `lambda$1825551475`)
    }

    internal val `lambda$1312505282`: @Composable RowScope.() -> Unit = {
        Text(text = "Go to my jobs")
    }

    /**
     * Unlike the Notifications cards, this places NotificationControls directly as a list item,
     * with no card or title.
     */
    internal val `lambda$-1027282615`: @Composable LazyItemScope.() -> Unit = {
        NotificationControls()
    }

    internal val `lambda$980958691`: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "Team workspace", subtitle = "Manage people, qualifications and availability.")
    }

    internal val `lambda$-1660297837`: @Composable ColumnScope.() -> Unit = {
        TeamControls()
    }

    internal val `lambda$17108907`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Team availability", content = `lambda$-1660297837`)
    }

    internal val `lambda$-1777934606`: @Composable ColumnScope.() -> Unit = {
        AttendanceCorrectionReviews()
    }

    internal val `lambda$-100527862`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Attendance review", content = `lambda$-1777934606`)
    }

    internal val `lambda$-1906078958`: @Composable ColumnScope.() -> Unit = {
        SkillControls()
    }

    /**
     * The subtitle says who confirms skills; SkillControls is the only content.
     */
    internal val `lambda$192357674`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(
            "Skills & qualifications",
            "Select your skills for CEO or Team Lead confirmation.",
            `lambda$-1906078958`,
        )
    }

    internal val `lambda$75574900`: @Composable ColumnScope.() -> Unit = {
        NotificationControls()
    }

    internal val `lambda$1752981644`: @Composable LazyItemScope.() -> Unit = {
        SectionCard(title = "Notifications", content = `lambda$75574900`)
    }

    internal val `lambda$-3106920`: @Composable RowScope.() -> Unit = {
        Text(text = "Sign out / change account")
    }

    /**
     * With no progress value, the bar is indeterminate and spans the full item width.
     */
    internal val `lambda$413860109`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$-306907022`: @Composable RowScope.() -> Unit = {
        Text(text = "Try again")
    }

    /**
     * A list item that only adds 8dp of vertical space.
     */
    internal val `lambda$2124240481`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(height = 8.dp))
    }

    internal val `lambda$-753714063`: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }

    internal val `lambda$-445380182`: @Composable RowScope.() -> Unit = {
        Text(text = "Call customer")
    }

    internal val `lambda$-1780753911`: @Composable RowScope.() -> Unit = {
        Text(text = "Directions")
    }
}
