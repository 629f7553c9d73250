/*
 * Keeps a phone-side copy of field jobs fresh in the background through JobScheduler and records
 * the outcome in preferences for the user to see. schedule, requestSync and setEnabled check the
 * stored "enabled" flag, an allowed role and a token before asking JobScheduler to run
 * JobSyncService. checkAll then runs refresh for field-job roles and always runs
 * StaffAlertSync.refresh. refresh checks the profile against an Account snapshot, fetches jobs,
 * writes them to the "jobs_cache" preferences keyed by user id, and passes them to JobReminders.
 * The snapshot is compared with the live session after each network step, so results for an
 * account that is no longer signed in are not cached.
 */
package com.jalritor.fieldservice

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.jalritor.fieldservice.navigation.hasFieldJobAccess
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobListResponse
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.ProfileResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore
import java.time.Instant
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object BackgroundJobSync {
    /**
     * Id of the periodic job; cancel and the pending check in schedule only use this id, so a
     * SYNC_NOW_ID job is left alone.
     */
    const val JOB_ID = 19001
    /** One-off check run at once by [requestSync], through the same JobSyncService. */
    const val SYNC_NOW_ID = 19002
    /**
     * Becomes 900,000 ms in jobInfo.
     */
    private const val PERIOD_MINUTES = 15L
    private const val PREFS = "background_sync"

    data class Account(
        val user: LoginUser,
        val token: String,
        val server: String,
    )

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to true, so checks are on until the user turns them off.
     */
    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean("enabled", true)

    fun cancel(context: Context) {
        context.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
    }

    /**
     * Returns false and cancels when checks are off, the role is not allowed or there is no token.
     * An already pending job returns true untouched, so repeated calls do not restart the period.
     * Any exception from schedule becomes false.
     */
    fun schedule(context: Context): Boolean {
        if (!enabled(context) ||
            !StaffAlertSync.allowedRole(RetrofitClient.currentUser?.role) ||
            RetrofitClient.authToken == null
        ) {
            cancel(context)
            return false
        }
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (scheduler.getPendingJob(JOB_ID) != null) return true
        return runCatching { scheduler.schedule(jobInfo(context)) == JobScheduler.RESULT_SUCCESS }
            .getOrDefault(false)
    }

    /**
     * Asks for one check as soon as a network is available, next to the periodic job. Follows the
     * same rules as [schedule], except that it never cancels the periodic job.
     */
    fun requestSync(context: Context): Boolean {
        if (!enabled(context) || !StaffAlertSync.allowedRole(RetrofitClient.currentUser?.role) || RetrofitClient.authToken == null) return false
        val job = JobInfo.Builder(SYNC_NOW_ID, ComponentName(context, JobSyncService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        return runCatching {
            context.getSystemService(JobScheduler::class.java).schedule(job) == JobScheduler.RESULT_SUCCESS
        }.getOrDefault(false)
    }

    /**
     * Periodic every 15 minutes, kept across reboots, with exponential retry backoff starting at
     * 30 seconds.
     */
    fun jobInfo(context: Context, id: Int = JOB_ID): JobInfo {
        val job = JobInfo.Builder(
            id,
            ComponentName(context, JobSyncService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(PERIOD_MINUTES * 60_000L)
            .setPersisted(true)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)

        return job.build()
    }

    fun setEnabled(context: Context, value: Boolean) {
        // commit writes synchronously, so a failed save throws IllegalStateException before any
        // scheduling happens.
        check(prefs(context).edit().putBoolean("enabled", value).commit()) {
            "Could not save background checks preference"
        }
        if (value) {
            // The preference is already saved as true here, so a failed schedule throws but leaves
            // checks marked enabled.
            check(schedule(context)) {
                "Background checks could not be scheduled. Open the app and try again."
            }
        } else {
            cancel(context)
        }
    }

    suspend fun checkAll(context: Context, account: Account): StaffAlertSync.Result {
        // The job refresh result is ignored, so staff alerts are refreshed whether or not it
        // succeeds.
        if (hasFieldJobAccess(account.user.role)) refresh(context, account)
        return StaffAlertSync.refresh(context, account)
    }

    fun account(): Account? {
        val user = RetrofitClient.currentUser ?: return null
        val token = RetrofitClient.authToken ?: return null
        return Account(user, token, RetrofitClient.baseUrl)
    }

    /**
     * Data class equality: true only while user, token and server all still match the live
     * session.
     */
    private fun current(account: Account): Boolean = account() == account

    suspend fun refresh(
        context: Context,
        account: Account,
        fetchProfile: suspend () -> ProfileResponse = {
            RetrofitClient.serviceFor(account.server).profile("Bearer ${account.token}")
        },
        fetchJobs: suspend () -> JobListResponse = {
            RetrofitClient.serviceFor(account.server).listJobs("Bearer ${account.token}")
        },
        notify: (List<Job>, String?) -> Unit = { jobs, availabilityExpiresAt ->
            if (availabilityExpiresAt == null) JobReminders.cancelDuty(context)
            JobReminders.check(context, jobs, availabilityExpiresAt)
        },
    ): Boolean {
        if (!current(account) || !hasFieldJobAccess(account.user.role)) return false
        val message = "Sign in again to refresh your account access."
        // Compared with the cache's written time before saving.
        val started = System.currentTimeMillis()
        try {
            val profile = fetchProfile()
            if (profile.status != "OK" ||
                profile.profile?.id != account.user.id ||
                profile.profile.role != account.user.role
            ) {
                if (current(account)) {
                    prefs(context).edit().putString("${account.user.id}:message", message).apply()
                    // A non-OK status only stores the message. The session is invalidated only
                    // when the server answered OK with a different id or role.
                    if (profile.status == "OK" && profile.profile != null) {
                        SessionStore.invalidate(context, account)
                    }
                }
                return false
            }
            val result = fetchJobs()
            val jobs = result.jobs
            // A missing list throws here and ends in the generic failure message below.
            check(result.status == "OK" && jobs != null) { "Server did not return a job list" }
            if (!current(account)) return false
            val cache = context.getSharedPreferences("jobs_cache", Context.MODE_PRIVATE)
            // A newer copy was saved after this refresh started; keep it.
            if (cache.getLong("${account.user.id}:written", 0) > started) return true
            // Example: this refresh started at 1000 ms and another saved at 1200 ms, so the check
            // above returns true without overwriting. Otherwise the whole response, an ISO time
            // and a millisecond stamp are saved.
            check(cache.edit()
                .putString(account.user.id, Gson().toJson(result))
                .putString("${account.user.id}:time", Instant.now().toString())
                .putLong("${account.user.id}:written", System.currentTimeMillis())
                .commit()) { "Could not save jobs on this phone" }
            // Records the success time and clears any earlier failure message for this user.
            prefs(context).edit()
                .putString("${account.user.id}:success", Instant.now().toString())
                .remove("${account.user.id}:message")
                .apply()
            // Passed on only when not OFF_DUTY and dutyEndsAt parses to a future instant. An
            // unparseable or past value gives null, which makes notify cancel duty reminders.
            val availability = profile.profile.dutyEndsAt?.takeIf {
                profile.profile.availability != "OFF_DUTY" &&
                    runCatching { Instant.parse(it) > Instant.now() }.getOrDefault(false)
            }
            notify(jobs, availability)
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(account)) {
                val display = if (
                    error is HttpException && (error.code() == 401 || error.code() == 403)
                ) {
                    message
                } else {
                    "Could not refresh jobs. The last saved copy is still available."
                }
                prefs(context).edit().putString("${account.user.id}:message", display).apply()
            }
            // Runs even when the account is no longer current, so a rejected token is always
            // invalidated.
            if (error is HttpException && (error.code() == 401 || error.code() == 403)) {
                SessionStore.invalidate(context, account)
            }
            return false
        }
    }
}
