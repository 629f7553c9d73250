/*
 * Runs a paged fetch of staff alerts for the signed-in account, hands the merged events to a
 * delivery step, and records the outcome in shared preferences under an account-specific scope
 * prefix. A Mutex lets only one refresh run at a time. The account is compared with
 * BackgroundJobSync.account() before fetching, after each page and after delivery, so a switch
 * mid-refresh ends with an error result. Fetch and delivery are parameters with network and
 * StaffNotifications defaults, so either can be swapped out.
 */
package com.jalritor.fieldservice

import android.content.Context

import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.network.StaffAlertEvent
import com.jalritor.fieldservice.network.StaffAlertResponse

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Refreshes staff alerts for the current field account, one refresh at a time,
 * and hands the collected events to [StaffNotifications] for local delivery.
 */
object StaffAlertSync {
    /**
     * Counts reported to callers; on success error holds the same note written to preferences, so
     * it can be non-null even when nothing failed.
     */
    data class Result(
        val fetched: Int = 0,
        val posted: Int = 0,
        val blocked: Int = 0,
        val failed: Int = 0,
        val error: String? = null,
    )

    private val mutex = Mutex()

    /**
     * A null role, or any role outside the five listed, returns false.
     */
    fun allowedRole(role: String?) =
        role in setOf("CEO", "TEAM_LEAD", "FIELD_TECHNICIAN", "HELPER", "MARKETING_TELECALLER")

    suspend fun refresh(
        context: Context,
        account: BackgroundJobSync.Account,
        fetch: suspend (String?) -> StaffAlertResponse = { cursor ->
            val service = RetrofitClient.serviceFor(account.server)
            service.staffAlerts("Bearer ${account.token}", cursor)
        },
        deliver: (List<StaffAlertEvent>, List<StaffAlertEvent>) -> StaffNotifications.Result = { events, active ->
            StaffNotifications.deliver(context, account, events, active)
        },
    ): Result = mutex.withLock {
        if (account != BackgroundJobSync.account() || !allowedRole(account.user.role)) {
            return@withLock Result(error = "Sign in to check notifications.")
        }
        val prefs = BackgroundJobSync.prefs(context)
        val scope = StaffNotifications.scope(account)
        return@withLock try {
            val events = linkedMapOf<String, StaffAlertEvent>()
            var activeAssignmentsFromFirstPage: List<StaffAlertEvent> = emptyList()
            var cursor: String? = null
            var pages = 0
            // Fetch at most three pages; active assignments come from the first page only.
            do {
                val response = fetch(cursor)
                if (account != BackgroundJobSync.account()) return@withLock Result(error = "Account changed.")
                // Any mismatch in status, owner or role invalidates the stored session instead of
                // using the page.
                if (response.status != "OK" || response.ownerId != account.user.id || response.role != account.user.role) {
                    SessionStore.invalidate(context, account)
                    return@withLock Result(error = "Sign in again to refresh account access.")
                }
                // Keyed by id, so an event repeated on a later page replaces the earlier copy and
                // is counted once.
                response.events.forEach { events[it.id] = it }
                if (pages == 0) activeAssignmentsFromFirstPage = response.activeAssignments
                // A cursor is kept only when hasMore is true; if all three pages report hasMore,
                // the loop stops with cursor still non-null, which later selects the more-history
                // note.
                cursor = response.nextCursor.takeIf { response.hasMore }
                pages += 1
            } while (cursor != null && pages < 3)
            val posted = deliver(events.values.toList(), activeAssignmentsFromFirstPage)
            if (account != BackgroundJobSync.account()) return@withLock Result(error = "Account changed.")
            // Blocked takes precedence over failed, and failed over truncated history.
            val note = when {
                posted.blocked > 0 -> "${posted.blocked} alerts blocked by notification settings."
                posted.failed > 0 -> "Some alerts could not be posted."
                cursor != null -> "Recent alerts checked; more history is available in the relevant workspace."
                else -> null
            }
            prefs.edit()
                .putString(scope + ":alertSuccess", Instant.now().toString())
                .putInt(scope + ":alertFetched", events.size)
                .putInt(scope + ":alertPosted", posted.posted)
                .apply()
            (if (note == null) prefs.edit().remove(scope + ":alertMessage")
            else prefs.edit().putString(scope + ":alertMessage", note))
                .apply()
            Result(events.size, posted.posted, posted.blocked, posted.failed, note)
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a connection failure.
            throw cancelled
        } catch (throwable: Exception) {
            val note = "Could not refresh alerts. Check the server connection and retry."
            // When the account has switched, the failure leaves preferences unchanged.
            if (account == BackgroundJobSync.account()) {
                prefs.edit().putString(scope + ":alertMessage", note).apply()
            }
            Result(error = note)
        }
    }
}
