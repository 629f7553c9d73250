/*
 * Root composable that decides which screens the app shows from the stored account. It sends a
 * signed-out user to login and a signed-in user to the jobs board. While the screen is resumed, it
 * rechecks the session every 30 seconds and keeps background sync scheduled. A pending client
 * location is routed into job creation when it matches the current account. Wrapping the
 * navigation graph in key(account) gives each account its own back stack.
 */
package com.jalritor.fieldservice.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.StaffAlertSync
import com.jalritor.fieldservice.network.SessionAccess
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.ui.jobs.ClientLocationInbox
import com.jalritor.fieldservice.ui.jobs.CreateJobScreen
import com.jalritor.fieldservice.ui.login.AccountAccessScreen
import com.jalritor.fieldservice.ui.login.LoginScreen
import com.jalritor.fieldservice.ui.todayjobs.NotificationPermissionPrompt
import com.jalritor.fieldservice.ui.todayjobs.TodayJobsScreen
import kotlinx.coroutines.delay

private const val LOGIN_ROUTE = "login"
private const val TODAY_JOBS_ROUTE = "today_jobs"

@Composable
fun AppNavigation(
    validate: suspend (BackgroundJobSync.Account) -> SessionAccess.Result = { account ->
        SessionAccess.check(account)
    },
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val account = BackgroundJobSync.account()
    // Only built while SessionStore flags that reauthentication is needed; otherwise null, and the
    // login screen gets no status message.
    val sessionExpiredMessage = if (SessionStore.reauthenticationRequired) {
        "Your login expired or account access changed. Sign in again. Saved drafts and unconfirmed updates remain on this phone."
    } else null

    // Restarts whenever the account or lifecycle changes. repeatOnLifecycle cancels the loop when
    // the screen leaves RESUMED and starts it again on the next resume, so each resume validates
    // at once.
    LaunchedEffect(account, lifecycle) {
        if (account == null) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Stops if the account captured at composition is no longer the stored one.
            if (BackgroundJobSync.account() != account) return@repeatOnLifecycle
            while (true) {
                val result = validate(account)
                when (result) {
                    // Only REAUTHENTICATE ends the session. It invalidates it and stops the loop
                    // until the next resume, while every other result is treated as still valid.
                    SessionAccess.Result.REAUTHENTICATE -> {
                        SessionStore.invalidate(context, account)
                        return@repeatOnLifecycle
                    }
                    else -> {
                        // Scheduling and the staff alert refresh run only while background sync is
                        // enabled.
                        if (BackgroundJobSync.enabled(context)) {
                            BackgroundJobSync.schedule(context)
                            StaffAlertSync.refresh(context, account)
                        }
                    }
                }
                // 30_000 ms is 30 seconds between checks. The account is compared again after the
                // wait because it may change during the delay.
                delay(30_000)
                if (BackgroundJobSync.account() != account) return@repeatOnLifecycle
            }
        }
    }
    // Shown only to signed-in users whose role StaffAlertSync allows.
    if (account != null && StaffAlertSync.allowedRole(account.user.role)) NotificationPermissionPrompt()
    // A new account discards the old NavController and back stack, so the start destination is
    // chosen afresh.
    key(account) {
        val navController = rememberNavController()
        // Matched against user id, server and role. With no account all three are null.
        val pendingLocation = ClientLocationInbox.matching(account?.user?.id, account?.server, account?.user?.role)
        LaunchedEffect(account, ClientLocationInbox.pending?.id) {
            // launchSingleTop avoids stacking a second create_job entry. A pending location that
            // matches no account is consumed, so it is dropped rather than kept.
            if (pendingLocation != null) navController.navigate("create_job") { launchSingleTop = true }
            else ClientLocationInbox.pending?.id?.let(ClientLocationInbox::consume)
        }

        NavHost(
            navController = navController,
            startDestination = if (account != null) TODAY_JOBS_ROUTE else LOGIN_ROUTE
        ) {
            composable(LOGIN_ROUTE) {
                LoginScreen(
                    onLoginSuccess = { BackgroundJobSync.schedule(context) },
                    statusMessage = sessionExpiredMessage,
                )
            }
            composable("create_job") {
                CreateJobScreen(
                    onNavigateBack = { navController.popBackStack() },
                    onJobCreated = {
                        // Return to the Today Jobs board, replacing any existing copy of it
                        navController.navigate(TODAY_JOBS_ROUTE) {
                            // Inclusive popUpTo removes the old board and the create_job entry
                            // above it, so Back does not reopen the form.
                            popUpTo(TODAY_JOBS_ROUTE) { inclusive = true }
                        }
                    },
                    pendingClientLocation = pendingLocation,
                    onClientLocationApplied = ClientLocationInbox::consume,
                )
            }

            composable(TODAY_JOBS_ROUTE) {
                // Only field roles get the jobs board; other roles see the account access screen.
                if (hasFieldJobAccess(account?.user?.role)) TodayJobsScreen(
                    onCreateJobClick = { navController.navigate("create_job") },
                    onLogoutClick = { SessionStore.clear(context) },
                )
                else AccountAccessScreen(onLogout = { SessionStore.clear(context) })
            }
        }
    }
}

/**
 * Exact, case-sensitive match against four role names. A null role returns false and leads to
 * AccountAccessScreen.
 */
fun hasFieldJobAccess(role: String?): Boolean =
    role in listOf("CEO", "TEAM_LEAD", "FIELD_TECHNICIAN", "HELPER")
