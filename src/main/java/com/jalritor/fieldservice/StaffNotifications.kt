/*
 * Turns staff alert events into Android notifications and withdraws them later, keeping
 * per-account state in a private SharedPreferences file. Each account maps to a hashed scope
 * string. Notification tags, the stored list of assignment tickets and the per-event seen flags
 * are all keyed by that scope. deliver posts the events and then saves the active assignments, and
 * reconcileJob, cancelAssignments and cancelAccount later use that saved list or the tag prefix to
 * cancel notifications. Several calls compare the account with BackgroundJobSync.account() and
 * stop if it has changed.
 */
package com.jalritor.fieldservice

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.StaffAlertEvent
import java.security.MessageDigest

object StaffNotifications {
    /**
     * Counts from one deliver call: notifications posted, events skipped because the channel or
     * permission is off, and notify calls that threw.
     */
    data class Result(val posted: Int = 0, val blocked: Int = 0, val failed: Int = 0)

    const val ASSIGNMENTS = "ticket-alerts"
    const val UPDATES = "staff-updates"
    const val PRIORITY = "priority-services"
    /**
     * Many notifications share one of these fixed IDs and differ only by tag, so the Android key
     * is the (tag, id) pair.
     */
    private const val UPDATE_ID = 19009
    private const val ASSIGNMENT_ID = 19010
    private const val TEST_ID = 19011

    /**
     * One saved assignment notification; jobId lets reconcileJob find the notifications that
     * belong to a job.
     */
    private data class Ticket(val eventId: String, val jobId: String?)

    private fun prefs(c: Context) = c.getSharedPreferences("staff_notification_delivery", Context.MODE_PRIVATE)

    /**
     * Joins server and user id with a newline, hashes them and hex-encodes the 32 digest bytes
     * into 64 lowercase characters, so the same account always gives the same scope.
     */
    fun scope(account: BackgroundJobSync.Account): String = MessageDigest.getInstance("SHA-256")
        .digest((account.server + "\n" + account.user.id).toByteArray())
        .joinToString("") { "%02x".format(it) }

    fun register(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // A flag stored in the same prefs makes this cleanup run once per install; commit writes
        // it synchronously before the channels are created.
        if (!prefs(context).getBoolean("unifiedChannelsMigrated", false)) {
            // One-time removal of notifications posted under older IDs.
            manager.activeNotifications
                .filter { it.id in listOf(19003, 19004, 19008) }
                .forEach { manager.cancel(it.tag, it.id) }
            prefs(context).edit().putBoolean("unifiedChannelsMigrated", true).commit()
        }
        // Re-creating an existing channel only refreshes its name and description, so calling
        // register before every delivery or test keeps the channels in place.
        manager.createNotificationChannel(NotificationChannel(ASSIGNMENTS, "New tickets — respond while on duty", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Assigned tickets remain visible until accepted, rejected or removed."
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
        manager.createNotificationChannel(NotificationChannel(UPDATES, "Work and approval updates", NotificationManager.IMPORTANCE_DEFAULT))
        manager.createNotificationChannel(NotificationChannel(PRIORITY, "Priority service requests and offers", NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Returns false on API 33+ without the runtime permission, when the app's notifications are
     * off, or when the channel is set to NONE; a channel that does not exist yet gives null, and
     * null != false counts as allowed.
     */
    fun allowed(context: Context, channel: String): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        return manager.areNotificationsEnabled() &&
            manager.getNotificationChannel(channel)?.let { it.importance != NotificationManager.IMPORTANCE_NONE } != false
    }

    private fun tag(scope: String, id: String) = "staff:$scope:$id"

    /**
     * A missing key makes Gson return null and malformed JSON throws; both cases give an empty
     * list.
     */
    private fun tickets(c: Context, scope: String) = runCatching {
        Gson().fromJson(prefs(c).getString("$scope:tickets", null), Array<Ticket>::class.java)?.toList().orEmpty()
    }.getOrDefault(emptyList())

    private fun saveTickets(c: Context, scope: String, value: List<Ticket>) =
        prefs(c).edit().putString("$scope:tickets", Gson().toJson(value)).commit().let { Unit }

    fun deliver(context: Context, account: BackgroundJobSync.Account, events: List<StaffAlertEvent>, activeAssignments: List<StaffAlertEvent>): Result {
        if (account != BackgroundJobSync.account()) return Result()
        register(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        val preferences = prefs(context)
        val scope = scope(account)
        var posted = 0
        var blocked = 0
        var failed = 0
        val active = activeAssignments.map { it.id }.toSet()
        // Cancels tickets saved by the previous run that are no longer active; for example, saved
        // {a,b} with active {b,c} cancels only a.
        tickets(context, scope).filterNot { it.eventId in active }
            .forEach { manager.cancel(tag(scope, it.eventId), ASSIGNMENT_ID) }

        // Active assignments come first, so distinctBy keeps their copy; ASSIGNMENT entries in
        // events are dropped and only the active list decides which assignments are shown.
        for (event in (activeAssignments + events.filterNot { it.kind == "ASSIGNMENT" })
            .distinctBy { it.id }) {
            // Checked on every event so that a switch during the loop stops any further posting.
            if (account != BackgroundJobSync.account()) break
            val assignment = event.kind == "ASSIGNMENT"
            val seenKey = "$scope:seen:${event.id}"
            val seen = preferences.getBoolean(seenKey, false)
            val ticketTag = tag(scope, event.id)
            val id = if (assignment) ASSIGNMENT_ID else UPDATE_ID
            val visible = manager.activeNotifications.any { it.tag == ticketTag && it.id == id }
            if (seen && (!assignment || visible)) continue
            val channel = when {
                assignment -> ASSIGNMENTS
                event.kind == "PRIORITY" -> PRIORITY
                else -> UPDATES
            }
            if (!allowed(context, channel)) {
                blocked += 1
                continue
            }
            val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Every event uses the same request code and an equal Intent, so they share one
            // PendingIntent that opens MainActivity.
            val pending = PendingIntent.getActivity(context, UPDATE_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Shown on the lock screen in place of the event title and body, which stay private.
            val publicVersion = NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(if (assignment) "New MMES ticket" else "MMES work update")
                .setContentText(if (assignment) "An assigned ticket is waiting for your response." else "Open MMES to review the update.")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()
            val builder = NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(event.title)
                .setContentText(event.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(event.body))
                .setPublicVersion(publicVersion)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(pending)
                .setOnlyAlertOnce(true)
                .setOngoing(assignment)
                .setAutoCancel(!assignment)
                .setCategory(if (assignment) NotificationCompat.CATEGORY_EVENT else NotificationCompat.CATEGORY_STATUS)
            if (seen) builder.setSilent(true)
            try {
                manager.notify(ticketTag, id, builder.build())
                // The account may have changed during notify; the notification is then withdrawn
                // and the seen flag is not set.
                if (account != BackgroundJobSync.account()) {
                    // The account changed while posting; withdraw the notification again.
                    manager.cancel(ticketTag, id)
                    continue
                }
                preferences.edit().putBoolean(seenKey, true).apply()
                posted += 1
            } catch (_: Exception) {
                failed += 1
            }
        }
        // Saves every active assignment, including blocked ones, so the cancel paths can find
        // them.
        if (account == BackgroundJobSync.account()) saveTickets(context, scope, activeAssignments.map { Ticket(it.id, it.jobId) })
        return Result(posted, blocked, failed)
    }

    fun reconcileJob(context: Context, job: Job) {
        val account = BackgroundJobSync.account() ?: return
        // A job that is still NEW and assigned to this user keeps its notification; any other
        // state or technician clears the job's tickets.
        if (job.status == "NEW" && job.technicianId == account.user.id) return
        val scope = scope(account)
        val owned = tickets(context, scope)
        val manager = context.getSystemService(NotificationManager::class.java)
        owned.filter { it.jobId == job.id }.forEach { manager.cancel(tag(scope, it.eventId), ASSIGNMENT_ID) }
        saveTickets(context, scope, owned.filterNot { it.jobId == job.id })
    }

    /**
     * Cancels every saved assignment notification for the current account and clears the list.
     */
    fun cancelAssignments(context: Context) {
        val account = BackgroundJobSync.account() ?: return
        val scope = scope(account)
        val manager = context.getSystemService(NotificationManager::class.java)
        tickets(context, scope).forEach { manager.cancel(tag(scope, it.eventId), ASSIGNMENT_ID) }
        saveTickets(context, scope, emptyList())
    }

    /**
     * The tag prefix matches both assignment and update notifications for this account; the saved
     * tickets and seen flags stay in prefs.
     */
    fun cancelAccount(context: Context) {
        val account = BackgroundJobSync.account() ?: return
        val prefix = "staff:${scope(account)}:"
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications.filter { it.tag?.startsWith(prefix) == true }
            .forEach { manager.cancel(it.tag, it.id) }
        manager.cancel("staff:diagnostic", TEST_ID)
    }

    /**
     * Posts a public diagnostic notification on the assignment channel that the system removes
     * after 60 seconds; returns false if posting is not allowed or notify throws.
     */
    fun test(context: Context): Boolean {
        register(context)
        if (!allowed(context, ASSIGNMENTS)) return false
        return runCatching {
            context.getSystemService(NotificationManager::class.java).notify("staff:diagnostic", TEST_ID,
                NotificationCompat.Builder(context, ASSIGNMENTS).setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("MMES notification test")
                    .setContentText("Ticket notifications can be posted. This is not a real job.")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setTimeoutAfter(60_000)
                    .setAutoCancel(true).build())
        }.isSuccess
    }
}
