/*
 * Posts Android notifications to CEO and TEAM_LEAD accounts, one path for duty-start alerts and
 * one for escalated customer work and site alerts that are not closed. Each path first checks that
 * the given account is the one BackgroundJobSync.account() returns, that the notification
 * permission is granted on Android 13 and later, and that notifications are enabled. Only then
 * does it create its channel. Each alert that is posted is recorded in SharedPreferences under a
 * SHA-256 hex of the server and user id plus the alert id, so it is posted once per account. The
 * two paths use separate preference files, channels and notification ids.
 */
package com.jalritor.fieldservice

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jalritor.fieldservice.network.CustomerWorkEscalation
import com.jalritor.fieldservice.network.DutyAlert
import com.jalritor.fieldservice.network.SiteAlert
import java.security.MessageDigest

object DutyAlertNotifications {
    fun show(
        context: Context,
        account: BackgroundJobSync.Account,
        alerts: List<DutyAlert>
    ) {
        // Nothing runs unless all three conditions hold, and the method returns silently
        // otherwise. Below Android 13 no runtime permission is needed, so only the account and
        // role are checked there.
        if (account == BackgroundJobSync.account() && account.user.role in listOf("CEO", "TEAM_LEAD") &&
            (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                )
        ) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Returning here, before any key is stored, leaves every alert unmarked, so alerts
            // suppressed while notifications are off can still be posted on a later call.
            if (!manager.areNotificationsEnabled()) return
            // Calling this on every run is harmless, because creating a channel whose id already
            // exists does not reset the user's settings for it.
            manager.createNotificationChannel(
                NotificationChannel(
                    "duty-starts",
                    "Early and late duty starts",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
            val preferences = context.getSharedPreferences(
                "duty_alert_notifications",
                Context.MODE_PRIVATE
            )
            // Keys are scoped to the server and user, so alerts already shown to one
            // account don't suppress them for another.
            val userKey = MessageDigest.getInstance("SHA-256").digest(
                "${account.server}\n${account.user.id}".toByteArray()
            ).joinToString("") { "%02x".format(it) }
            // The list is walked from last to first, so its first alert is the last one posted.
            alerts.asReversed().forEach { alert ->
                val key = "$userKey:${alert.id}"
                // An alert already posted for this account is skipped, which keeps repeated calls
                // with the same list from posting duplicates.
                if (preferences.getBoolean(key, false)) return@forEach
                // Lowercases the kind and then capitalises its first letter, so a kind of "LATE"
                // gives the title "Late duty start".
                val kind = alert.kind.lowercase().replaceFirstChar { it.uppercase() }
                // Every notification reuses request code 19003 with FLAG_UPDATE_CURRENT, so they
                // all share one PendingIntent that opens MainActivity.
                val notification = NotificationCompat.Builder(context, "duty-starts")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("$kind duty start")
                    .setContentText(
                        "${alert.technicianName} (${alert.employeeId}) started duty."
                    )
                    .setStyle(
                        NotificationCompat.BigTextStyle().bigText(
                            "${alert.technicianName} (${alert.employeeId}) started duty at " +
                                "${alert.startedAt}. Open MMES for duty updates."
                        )
                    )
                    .setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            19003,
                            Intent(context, MainActivity::class.java),
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    .setAutoCancel(true)
                    .build()
                // The tag is the per-account key and the id is fixed, so each alert gets its own
                // notification slot, and posting the same key again would replace it.
                manager.notify(key, 19003, notification)
                // The alert is marked as shown only after notify, and apply() writes the flag
                // asynchronously.
                preferences.edit().putBoolean(key, true).apply()
            }
        }
    }

    /**
     * Posts customer and site review notifications for CEO and team lead accounts. Identifiers
     * are namespaced per account before being remembered, so different accounts stay separate.
     */
    fun showWorkReview(
        context: Context,
        account: BackgroundJobSync.Account,
        customers: List<CustomerWorkEscalation>,
        sites: List<SiteAlert>
    ) {
        // This is the same gate as in show, written as an early return: any failed check exits
        // before anything is created or stored.
        if (
            account != BackgroundJobSync.account() ||
            account.user.role !in listOf("CEO", "TEAM_LEAD") ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return
        manager.createNotificationChannel(
            NotificationChannel(
                "work-review",
                "Customer and site reviews",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        // This preference file is separate from the duty-alert one, so the two kinds of review
        // never share a stored flag.
        val preferences = context.getSharedPreferences(
            "work_review_notifications", Context.MODE_PRIVATE
        )
        // Because the cap is applied after shown ids are filtered out, unposted reviews wait for
        // later calls. For example, with 15 unshown customers and 10 open sites, the first call
        // posts 15 customers and 5 sites, and a second call with the same lists posts the
        // remaining 5 sites.
        val userKey = MessageDigest.getInstance("SHA-256").digest(
            "${account.server}\n${account.user.id}".toByteArray()
        ).joinToString("") { "%02x".format(it) }
        // Reviews already shown under the per-account key are skipped, then at most 20 of the rest
        // are posted.
        (
            customers
                .filter { it.approvalStatus == "ESCALATED" }
                .map {
                    // The "customer:" and "site:" prefixes stop equal ids from the two lists
                    // sharing a key. Customers come first, so unshown escalated customers fill the
                    // 20-item cap before sites.
                    Triple(
                        "customer:${it.id}",
                        "Customer work needs review",
                        "${it.jobNumber}: a customer reported an issue. " +
                            "Open Customer approvals & SMS."
                    )
                } +
            sites
                .filter { it.currentState != "CLOSED" }
                .map {
                    // The site's kind is lowercased with underscores turned into spaces, so a kind
                    // of "A_B" reads "a b" in the message.
                    Triple(
                        "site:${it.id}",
                        "Site presence needs review",
                        "${it.employeeId} · ${it.jobNumber}: " +
                            "${it.kind.lowercase().replace('_', ' ')}. " +
                            "Open Site departures & approvals."
                    )
                }
            )
            .filterNot { preferences.getBoolean("$userKey:${it.first}", false) }
            .take(20).asReversed().forEach { (id, title, message) ->
                val key = "$userKey:$id"
                if (preferences.getBoolean(key, false)) return@forEach
                // Each review shares the fixed request code 19004 for its PendingIntent.
                // VISIBILITY_PRIVATE hides the message text on a secure lock screen.
                val notification = NotificationCompat.Builder(
                    context, "work-review"
                )
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(
                        NotificationCompat.BigTextStyle().bigText(message)
                    )
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            19004,
                            Intent(context, MainActivity::class.java),
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    .setAutoCancel(true)
                    .build()
                // The tag is the per-account key and the id is 19004, so customer and site reviews
                // each get their own notification slot.
                manager.notify(key, 19004, notification)
                // A review is only remembered after it has been posted, so any review beyond the
                // 20 taken stays eligible.
                preferences.edit().putBoolean(key, true).apply()
            }
    }
}
