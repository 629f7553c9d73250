/*
 * Checks whether a saved account still matches the server's profile and reduces the outcome to one
 * of four results. The active account is compared before and after the fetch, so switching
 * accounts mid-request yields SUPERSEDED.
 */
package com.jalritor.fieldservice.network

import com.jalritor.fieldservice.BackgroundJobSync
import java.util.concurrent.CancellationException
import retrofit2.HttpException

object SessionAccess {
    enum class Result {
        VALID,
        REAUTHENTICATE,
        UNAVAILABLE,
        SUPERSEDED,
    }

    suspend fun check(
        account: BackgroundJobSync.Account,
        current: () -> BackgroundJobSync.Account? = { BackgroundJobSync.account() },
        fetch: suspend () -> ProfileResponse = { RetrofitClient.serviceFor(account.server).profile("Bearer ${account.token}") },
    ): Result {
        // Skip the network call when another account is already active.
        if (current() != account) return Result.SUPERSEDED
        val result = try {
            val response = fetch()
            val profile = response.profile
            // A non-OK status or missing profile counts as a server problem, while a profile whose
            // id, role or employee id differs forces sign-in again.
            if (response.status != "OK" || profile == null) {
                Result.UNAVAILABLE
            } else if (
                profile.id == account.user.id &&
                profile.role == account.user.role &&
                profile.employeeId == account.user.employeeId
            ) {
                Result.VALID
            } else {
                Result.REAUTHENTICATE
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as UNAVAILABLE.
            throw cancelled
        } catch (error: Exception) {
            // Only 401 and 403 ask for sign-in again, and every other failure stays UNAVAILABLE.
            if (error is HttpException && error.code() in listOf(401, 403)) {
                Result.REAUTHENTICATE
            } else {
                Result.UNAVAILABLE
            }
        }
        // The active account may have changed while the profile was being fetched.
        return if (current() == account) result else Result.SUPERSEDED
    }
}
