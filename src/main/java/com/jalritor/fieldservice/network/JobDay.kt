/*
 * Decides whether a job belongs on today's list, comparing calendar dates in Asia/Kolkata.
 * COMPLETED, CLOSED and CANCELLED jobs count only if they finished today, or were created today
 * when there is no completion time. POSTPONED and CONTINUE_NEXT_DAY jobs count once their date is
 * today or earlier. Any other status always counts.
 */
package com.jalritor.fieldservice.network

import java.time.Instant
import java.time.ZoneId

fun isTodayJob(job: Job, now: Instant = Instant.now()): Boolean {
    val zone = ZoneId.of("Asia/Kolkata")
    val today = now.atZone(zone).toLocalDate()
    // A missing revisit date leaves the job on today's list.
    val beforeOrToday = { value: String? ->
        value == null || runCatching {
            // An unparsable date yields false and hides the job, unlike a null date.
            Instant.parse(value).atZone(zone).toLocalDate() <= today
        }.getOrDefault(false)
    }
    return when {
        job.status in listOf("COMPLETED", "CLOSED", "CANCELLED") ->
            runCatching {
                // A bad timestamp also hides the job instead of throwing.
                Instant.parse(job.completedAt ?: job.createdAt).atZone(zone).toLocalDate() == today
            }.getOrDefault(false)
        job.status == "POSTPONED" -> beforeOrToday(job.postponedUntil)
        job.status == "CONTINUE_NEXT_DAY" -> beforeOrToday(job.nextRevisitAt)
        else -> true
    }
}
