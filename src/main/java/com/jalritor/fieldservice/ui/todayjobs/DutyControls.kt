/*
 * Renders the duty panel of the today's-jobs screen. It has buttons that start or end a
 * server-side duty and the phone's DutyLocationService, plus a status block read from
 * TrackingState. Start duty checks permissions, the device location setting and the login token,
 * calls startDuty, and launches the foreground service only when the reply carries a future end
 * time and the screen is still resumed. End duty goes through the DayEndReview dialog and tears
 * down notifications, the service and reminders only after endDuty confirms. Both flows share the
 * busy flag and report every outcome through the single message line.
 */
package com.jalritor.fieldservice.ui.todayjobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.jalritor.fieldservice.DutyLocationService
import com.jalritor.fieldservice.JobReminders
import com.jalritor.fieldservice.StaffNotifications
import com.jalritor.fieldservice.TrackingState
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.jobs.jobError
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import androidx.compose.runtime.rememberCoroutineScope

/**
 * onDutyChanged runs after the server accepts either a start or an end, so the caller can refresh
 * its duty data. onOpenJob receives a job picked in the day-end review.
 */
@Composable
fun DutyControls(
    onOpenJob: (Job) -> Unit = {},
    onDutyChanged: () -> Unit = {}
) {
    // rememberSaveable keeps the last status message across configuration changes. busy and
    // showDayEnd below use plain remember, so they go back to false when the activity is
    // recreated.
    var message by rememberSaveable {
        mutableStateOf("Start duty from 7 AM. Attendance starts at first Work started, or Start duty if no job is assigned.")
    }
    var busy by remember { mutableStateOf(false) }
    var showDayEnd by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // The review dialog is composed only while showDayEnd is true. Each exit clears the flag
    // first, so the dialog closes before navigation or the end request begins.
    if (showDayEnd) {
        DayEndReview(
            onDismiss = { showDayEnd = false },
            onOpenJob = {
                showDayEnd = false
                onOpenJob(it)
            },
            onEndDuty = {
                showDayEnd = false
                endDutyAndSharing(scope, busy, { busy = it }, { message = it }, onDutyChanged, context)
            }
        )
    }

    // The result callback only reports the outcome and never starts duty itself, so the user must
    // tap Start duty again. hasNotificationPermission also requires app notifications to be
    // switched on, so a granted runtime permission can still lead to the settings message.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        message = if (hasLocationPermission(context) && hasNotificationPermission(context))
            "Permissions granted. Tap Start duty again."
        else
            "Precise location and notifications are needed. Allow them in the app’s phone settings, then try again."
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Duty controls", style = MaterialTheme.typography.titleMedium)

        Spacer(Modifier.height(8.dp))

        Text(
            "While on duty, the app shares your location automatically, including when minimized. " +
                "Duty ends after End duty, or one hour with neither a fresh location nor recorded work activity. " +
                "Early starts (7–10 AM) and late starts (from 7 PM) notify the CEO and team leads. " +
                "With an assigned job, attendance begins at first Work started. " +
                "With no assigned job, Start duty records attendance."
        )

        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                modifier = Modifier.weight(1f),
                enabled = !busy,
                onClick = {
                    val permissions = buildList {
                        // Coarse and fine are requested together, as Android 12 and later expect
                        // for a precise location request. The later check still accepts only fine.
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        // POST_NOTIFICATIONS exists as a runtime permission only from API 33,
                        // which matches the SDK test in hasNotificationPermission.
                        if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    if (hasLocationPermission(context) && hasNotificationPermission(context)) {
                        // When everything is already granted, the launcher is skipped and the
                        // start flow runs directly.
                        startDutyAndSharing(context, scope, busy, { busy = it }, { message = it }, onDutyChanged, lifecycleOwner)
                    } else {
                        permissionLauncher.launch(permissions.toTypedArray())
                    }
                }
            ) { Text("Start duty") }
            OutlinedButton(
                modifier = Modifier.weight(1f),
                enabled = !busy,
                onClick = { showDayEnd = true }
            ) { Text("End duty") }
        }

        Spacer(Modifier.height(12.dp))

        // This button stops only the local service and makes no server call, so server duty stays
        // open until End duty succeeds.
        if (TrackingState.active) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    context.stopService(Intent(context, DutyLocationService::class.java))
                    message =
                        "Location sharing stopped on this phone. Server duty is still active; use End duty when your work is finished."
                }
            ) { Text("Stop location sharing only") }
        }

        // Resume and Check recovery appear only when the package name is the pilot id and the API
        // level is 30 or higher. Resume shows while tracking is off and reruns the full start flow
        // with checkRecovery set, which includes a new startDuty request.
        if (!TrackingState.active && context.packageName == "com.jalritor.fieldservice.pilot" && Build.VERSION.SDK_INT >= 30) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    startDutyAndSharing(context, scope, busy, { busy = it }, { message = it }, onDutyChanged, lifecycleOwner, checkRecovery = true)
                },
                enabled = !busy
            ) { Text("Resume background location") }
        }

        if (
            TrackingState.active &&
            context.packageName == "com.jalritor.fieldservice.pilot" &&
            Build.VERSION.SDK_INT >= 30
        ) {
            // The service is already running here, so a plain startService with the recovery
            // action reaches the existing service instead of going through the start flow.
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    context.startService(
                        Intent(context, DutyLocationService::class.java)
                            .setAction("com.jalritor.fieldservice.pilot.CHECK_RECOVERY")
                    )
                    message = "Requested a fresh location through recovery. Check the latest upload time."
                },
                enabled = !busy
            ) { Text("Check recovery now") }
        }

        Text(message)

        Spacer(Modifier.height(16.dp))

        Text(
            if (TrackingState.active) "Location sharing: ON" else "Location sharing: OFF",
            style = MaterialTheme.typography.titleMedium
        )
        Text(TrackingState.message)
        Spacer(Modifier.height(8.dp))
        // Both timestamps are nullable ISO-8601 strings from TrackingState, formatted by
        // trackingTimeLabel.
        Text("Last successful upload: ${trackingTimeLabel(TrackingState.lastUploadAt)}")
        Text("Latest phone location: ${trackingTimeLabel(TrackingState.lastFixAt)}")

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Formats an instant in India time with seconds. For example, 04:30:00 UTC shows as 10:00:00 AM
 * IST, because Asia/Kolkata is five and a half hours ahead. A null value and a string that
 * Instant.parse rejects both fall back to the no-session text instead of throwing.
 */
private fun trackingTimeLabel(value: String?): String =
    value?.let {
        runCatching {
            DateTimeFormatter.ofPattern("d MMM, h:mm:ss a", Locale.ENGLISH)
                .withZone(ZoneId.of("Asia/Kolkata"))
                .format(Instant.parse(it)) + " IST"
        }.getOrNull()
    } ?: "None in this tracking session"

/**
 * A user who granted only approximate location counts as not permitted.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Before API 33 there is no runtime grant, so only the app-level notification switch is checked.
 * From 33 on, both the grant and that switch must be on.
 */
private fun hasNotificationPermission(context: Context): Boolean =
    (Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED) &&
        NotificationManagerCompat.from(context).areNotificationsEnabled()

/**
 * busy is the value captured at the caller's last composition, and setBusy and setMessage write
 * back into the composable's state. Permissions, device location and token are checked without any
 * network call, and each failure returns early with its own message.
 */
private fun startDutyAndSharing(
    context: Context,
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    onDutyChanged: () -> Unit,
    lifecycleOwner: LifecycleOwner,
    checkRecovery: Boolean = false
) {
    if (busy) return
    if (!hasLocationPermission(context) || !hasNotificationPermission(context)) {
        setMessage("Enable precise location and notifications in the app’s phone settings.")
        return
    }
    val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Either the GPS or the network provider being enabled is enough. Any exception from the query
    // counts as location being off.
    val locationEnabled = runCatching {
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)
    if (!locationEnabled) {
        setMessage("Turn on your phone’s Location setting, then try again.")
        return
    }
    val token = RetrofitClient.authToken
    if (token.isNullOrBlank()) {
        setMessage("Please log in again.")
        return
    }

    // busy is set before the coroutine launches, so the buttons disable at once. After launch,
    // only the finally block clears it.
    setBusy(true)
    setMessage("Starting duty...")
    scope.launch {
        try {
            val response = RetrofitClient.apiService.startDuty("Bearer $token")
            if (response.status != "OK") {
                setMessage(response.message ?: "Unable to start duty.")
                return@launch
            }
            // onDutyChanged fires as soon as the server accepts, before the local checks below. A
            // later early return therefore leaves server duty started with sharing off, and the
            // messages say so.
            onDutyChanged()
            val dutyEndsAt = response.dutyEndsAt
            val endInstant = dutyEndsAt
                ?.let { runCatching { Instant.parse(it) }.getOrNull() }
            // An absent, unparsable or non-future dutyEndsAt stops here. An end time equal to now
            // also fails isAfter.
            if (endInstant == null || !endInstant.isAfter(Instant.now())) {
                setMessage("Duty response has no valid future end time. Sharing was not started.")
                return@launch
            }
            // The request may finish after the user has left the screen. Recent Android versions
            // restrict starting a foreground service from the background, so sharing waits until
            // the user returns and taps again.
            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                setMessage("Duty started. Return to this screen and tap Start duty to enable sharing.")
                return@launch
            }
            // The token is read again to detect a logout or account switch during the request, so
            // the service is not started for a session other than the one that began duty.
            if (RetrofitClient.authToken != token) {
                setMessage("Login changed. Please start duty again.")
                return@launch
            }

            val intent = Intent(context, DutyLocationService::class.java)
                .putExtra("duty_end", dutyEndsAt)
                .putExtra("duty_start", response.dutyStartedAt)
                .putExtra(
                    "check_recovery",
                    checkRecovery
                )
            try {
                // Any exception from starting the foreground service is caught below, and the
                // message reports that duty started on the server while sharing did not.
                ContextCompat.startForegroundService(context, intent)
                val endTime = DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH)
                    .withZone(ZoneId.of("Asia/Kolkata"))
                    .format(endInstant)
                setMessage(
                    "Duty started. It ends when you end duty, or after one hour without a fresh location or recorded work activity. " +
                        "Attendance starts at first Work started, or Start duty if no job is assigned."
                )
            } catch (_: Exception) {
                setMessage("Duty started, but location sharing could not start. Keep the app open, check permissions and tap Start duty again.")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the scope can end the coroutine when the composable
            // leaves, and finally still clears busy.
            throw e
        } catch (e: HttpException) {
            setMessage(
                when (e.code()) {
                    401 -> "Login expired. Please log in again."
                    // A 403 carries the server's reason in the error body's "message" field.
                    403 -> runCatching {
                        // A missing error body becomes an empty string, which makes JSONObject
                        // throw. That case and a blank message both fall through to the default 7
                        // AM text.
                        JSONObject(e.response()?.errorBody()?.string() ?: "").optString("message")
                    }.getOrNull()?.takeIf { it.isNotBlank() }
                        ?: "Start duty from 7:00 AM IST using an active technician account."
                    else -> "Server error. Please try again."
                }
            )
        } catch (_: Exception) {
            setMessage("Could not confirm duty start. Check your connection and retry.")
        } finally {
            setBusy(false)
        }
    }
}

/**
 * Ending needs only a token and the server call, so none of the permission or location checks of
 * the start flow apply.
 */
private fun endDutyAndSharing(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setMessage: (String) -> Unit,
    onDutyChanged: () -> Unit,
    context: Context
) {
    if (busy) return
    val token = RetrofitClient.authToken
    if (token.isNullOrBlank()) {
        setMessage("Log in again to end duty on the server. You can stop phone sharing below.")
        return
    }

    setBusy(true)
    setMessage("Checking active jobs and ending duty...")
    scope.launch {
        try {
            val response = RetrofitClient.apiService.endDuty("Bearer $token")
            // Nothing on the phone changes unless the server replies OK, so a failed end leaves
            // the service and reminders running.
            if (response.status != "OK") {
                setMessage("Duty end was not confirmed. Tap End duty again.")
                return@launch
            }
            onDutyChanged()
            // Cleanup runs only after confirmation, in this order: assignment notifications
            // cancelled, location service stopped, duty reminders cancelled.
            StaffNotifications.cancelAssignments(context)
            context.stopService(Intent(context, DutyLocationService::class.java))
            JobReminders.cancelDuty(context)
            setMessage("Duty ended. Automatic location sharing is off.")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // jobError from the jobs screen turns the HTTP error into the shown text.
            setMessage(jobError(e))
        } catch (_: Exception) {
            setMessage("Duty end was not confirmed. Reconnect and tap End duty again to update the server.")
        } finally {
            setBusy(false)
        }
    }
}
