/*
 * Supplies fixed English captions for the notification and background-check controls. Each is a
 * composable lambda with a RowScope receiver, the form Material 3 buttons take as their content.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NotificationControlsLabels {
    /**
     * Each entry is a val, so one lambda is built when the object initializes and is then reused
     * on every recomposition.
     */
    internal val notificationChecksButton: @Composable RowScope.() -> Unit = {
        Text("Notifications & background checks")
    }

    internal val allowNotificationsButton: @Composable RowScope.() -> Unit = {
        Text("Allow notifications")
    }

    internal val openNotificationSettingsButton: @Composable RowScope.() -> Unit = {
        Text("Open notification settings")
    }

    internal val sendTestNotificationButton: @Composable RowScope.() -> Unit = {
        Text("Send test notification")
    }

    internal val ticketAlertSettingsButton: @Composable RowScope.() -> Unit = {
        Text("Ticket alert settings")
    }
}
