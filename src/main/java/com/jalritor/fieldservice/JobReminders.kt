/*
 * Keeps a catalog of job-due and duty-end reminders in the "reminders" preferences and turns each
 * one into a wake-up alarm or an immediate notification. check derives reminders from a job list.
 * schedule stores each reminder, sets an alarm for its slot and adds the slot to "alarmSlots";
 * cancel undoes all three. fire posts the notification and writes a boolean under the reminder's
 * key, so that key is shown only once.
 */
package com.jalritor.fieldservice

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.gson.Gson
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore

import java.time.Instant

object JobReminders {

    /**
     * A missing entry or any exception gives an empty list, and records whose validFor check on
     * their own owner fails or throws are dropped, so no caller sees them.
     */
    private fun records(context: Context): List<ReminderRecord> = runCatching {
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
            .getString("catalog", null)
            .let { Gson().fromJson(it, Array<ReminderRecord>::class.java)?.filterNotNull().orEmpty() }
            .filter { runCatching { it.validFor(it.owner) }.getOrDefault(false) }
    }.getOrDefault(emptyList())

    /**
     * Replacing by slot keeps at most one record per slot; commit writes before returning.
     */
    private fun remember(context: Context, record: ReminderRecord) {
        val records = records(context).filterNot { it.slot == record.slot } + record
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
            .edit().putString("catalog", Gson().toJson(records)).commit()
    }

    /**
     * With no user even after restoring the session, nothing changes; otherwise each stored record
     * is rescheduled for that user or cancelled.
     */
    fun restore(context: Context) {
        if (RetrofitClient.currentUser == null) SessionStore.restore(context)
        val userId = RetrofitClient.currentUser?.id ?: return
        records(context).forEach { record ->
            if (record.validFor(userId)) {
                schedule(context, record.slot, record.key, record.owner, Instant.parse(record.whenAt), record.title, record.text)
            } else {
                cancel(context, record.slot)
            }
        }
    }

    /**
     * The action carries the slot, so PendingIntents for two slots never match, even if their
     * hashCode request codes collide.
     */
    private fun alarmIntent(context: Context, slot: String) =
        Intent(context, ReminderReceiver::class.java).setAction("com.jalritor.fieldservice.REMINDER.$slot")

    /** Cancels every alarm slot that has been scheduled. */
    fun cancelAll(context: Context) {
        // Only slots that were given an alarm are in this set; a reminder that schedule fired at
        // once never enters it, so its catalog record stays.
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
            .getStringSet("alarmSlots", emptySet())
            ?.forEach { cancel(context, it) }
    }

    private fun cancel(context: Context, slot: String) {
        // FLAG_NO_CREATE returns the existing PendingIntent or null, so cancelling a slot that has
        // no alarm creates nothing.
        PendingIntent.getBroadcast(
            context, slot.hashCode(), alarmIntent(context, slot),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.also { pending ->
            context.getSystemService(AlarmManager::class.java).cancel(pending)
            pending.cancel()
        }
        // The record and the slot entry are removed whether or not an alarm existed.
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit()
            .putString("catalog", Gson().toJson(records(context).filterNot { it.slot == slot }))
            .putStringSet("alarmSlots", context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
                .getStringSet("alarmSlots", emptySet()).orEmpty() - slot)
            .commit()
    }

    private fun schedule(context: Context, slot: String, key: String, owner: String, whenAt: Instant, title: String, text: String) {
        val p = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
        // Already delivered: drop the slot instead of rescheduling it.
        if (p.getBoolean(key, false)) {
            cancel(context, slot)
            return
        }
        // The record is stored before the time test, so a reminder that fires at once stays in the
        // catalog for deliver and restore.
        remember(context, ReminderRecord(slot, key, owner, whenAt.toString(), title, text))
        // For example, a duty ending in ten minutes gives a whenAt five minutes ago, so fire runs
        // now and no alarm is set.
        if (whenAt <= Instant.now()) {
            fire(context, key, owner, title, text)
            return
        }
        val intent = alarmIntent(context, slot)
            .putExtra("key", key).putExtra("owner", owner).putExtra("title", title).putExtra("text", text)
        // The same slot gives the same request code and action, so FLAG_UPDATE_CURRENT replaces
        // the earlier extras and the alarm below replaces the earlier time.
        val pending = PendingIntent.getBroadcast(
            context, slot.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenAt.toEpochMilli(), pending)
        p.edit().putStringSet("alarmSlots", p.getStringSet("alarmSlots", emptySet()).orEmpty() + slot).apply()
    }

    /**
     * Fires only when a stored record matches both key and owner and its time has come; it uses
     * the stored title and text.
     */
    fun deliver(context: Context, key: String, owner: String) {
        records(context).find { it.key == key && it.owner == owner }
            ?.takeIf { Instant.parse(it.whenAt) <= Instant.now() }
            ?.let { fire(context, key, owner, it.title, it.text) }
    }

    fun fire(context: Context, key: String, owner: String, title: String, text: String) {
        if (RetrofitClient.currentUser == null) SessionStore.restore(context)
        if (RetrofitClient.currentUser?.id != owner) return
        val p = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
        if (p.getBoolean(key, false) || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("jobs", "Jobs and duty reminders", NotificationManager.IMPORTANCE_DEFAULT))
        // Request code 0 gives every reminder the same tap intent, which opens MainActivity.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        runCatching {
            // The id is key.hashCode(), so posting the same key again replaces the shown
            // notification.
            manager.notify(
                key.hashCode(),
                NotificationCompat.Builder(context, "jobs")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title).setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(open).setAutoCancel(true).build()
            )
        }.onSuccess {
            // The delivered mark is written only if notify did not throw, so a later schedule or
            // deliver can try again.
            p.edit().putBoolean(key, true).apply()
        }
    }

    fun check(context: Context, jobs: List<Job>, dutyEndsAt: String? = null) {
        val userId = RetrofitClient.currentUser?.id ?: return
        obsoleteDueSlots(records(context), jobs, userId, jobs.size < 500).forEach { cancel(context, it) }
        jobs.forEach { job ->
            val slot = "$userId:${job.id}:due"
            if (job.technicianId != userId) return@forEach cancel(context, slot)
            val due = dueReminder(job, userId)?.whenAt?.let { Instant.parse(it) }
                ?: return@forEach cancel(context, slot)
            schedule(
                context, slot, "$slot:$due", userId, due,
                "MMES job due",
                "A postponed or continuing job is due. Open your jobs list."
            )
        }
        // An unparseable dutyEndsAt is ignored. The slot stays "user:dayend", so a new end time
        // replaces the old alarm, and its key, which carries the end instant, starts undelivered.
        dutyEndsAt?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { ends ->
            // Remind fifteen minutes before the duty period ends.
            schedule(
                context, "$userId:dayend", "$userId:end:$ends", userId, ends.minusSeconds(900),
                "MMES day-end reminder",
                "Your duty period is ending. Review active work and complete it or mark started work Pending / Continue next day."
            )
        }
    }

    fun cancelDuty(context: Context) {
        RetrofitClient.currentUser?.id?.let { cancel(context, "$it:dayend") }
    }
}
