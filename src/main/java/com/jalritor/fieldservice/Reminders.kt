package com.jalritor.fieldservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalritor.fieldservice.network.Job
import java.time.Instant

/**
 * Alarm target of [JobReminders]: a reminder alarm shows its stored notification, and after a
 * reboot the saved alarms are set again.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action.startsWith("com.jalritor.fieldservice.REMINDER.")) {
            val key = intent.getStringExtra("key") ?: return
            val owner = intent.getStringExtra("owner") ?: return
            JobReminders.deliver(context, key, owner)
        } else if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            JobReminders.restore(context)
        }
    }
}

/**
 * One scheduled reminder as stored (Gson) in the "reminders" catalog. [whenAt] is an ISO instant.
 */
data class ReminderRecord(
    val slot: String,
    val key: String,
    val owner: String,
    val whenAt: String,
    val title: String,
    val text: String,
) {
    /**
     * True when the record belongs to [userId]: its owner, slot and key are that user's. Throws when
     * the stored time does not parse or a field is missing from the stored JSON.
     */
    fun validFor(userId: String): Boolean {
        Instant.parse(whenAt)
        check(title.isNotBlank() && text.isNotBlank())
        return owner == userId && slot.startsWith("$userId:") && key.startsWith("$userId:")
    }
}

class DueReminder(val whenAt: String)

/**
 * A POSTPONED job is due at its postponedUntil time and a CONTINUE_NEXT_DAY job at its
 * nextRevisitAt, when assigned to [userId]. Null when there is no such time or it does not parse.
 */
fun dueReminder(job: Job, userId: String): DueReminder? {
    if (job.technicianId != userId) return null
    val due = when (job.status) {
        "POSTPONED" -> job.postponedUntil
        "CONTINUE_NEXT_DAY" -> job.nextRevisitAt
        else -> null
    } ?: return null
    return runCatching { DueReminder(Instant.parse(due).toString()) }.getOrNull()
}

/**
 * Due-reminder slots of [userId] whose job is no longer in [jobs]. Only a [complete] list can show
 * that a job has gone, so a partial list gives none.
 */
fun obsoleteDueSlots(records: List<ReminderRecord>, jobs: List<Job>, userId: String, complete: Boolean): List<String> {
    if (!complete) return emptyList()
    val current = jobs.map { "$userId:${it.id}:due" }.toSet()
    return records.filter { it.owner == userId && it.slot.endsWith(":due") && it.slot.startsWith("$userId:") && it.slot !in current }
        .map { it.slot }
}
