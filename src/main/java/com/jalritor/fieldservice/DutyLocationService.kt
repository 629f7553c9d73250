/*
 * Keeps a location session running in the foreground from a start command until the duty end time
 * passes or the server rejects the session. onStartCommand works out the end time, registers GPS
 * and network listeners on the main looper, and starts two coroutines. Each fix goes through onFix
 * and the rejection checks, then into the conflated uploads channel, which upload() drains on the
 * main thread; the server's reply can move dutyEnd. monitor() wakes every 30 s on a background
 * thread, reads dutyEnd to keep or drop the CPU lease, and logs the diagnostic counters. Both
 * loops share those volatile fields, TrackingState and the duty_fix preferences.
 */
package com.jalritor.fieldservice

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Display
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.location.LocationCompat
import com.jalritor.fieldservice.network.LocationUpdateRequest
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.ui.jobs.jobError
import com.jalritor.fieldservice.ui.todayjobs.timeLabel
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Shares the phone's location while on duty: a foreground location service that posts each usable
 * fix with updateLocation until duty_end (which the server may move), keeping TrackingState and the
 * duty_fix preferences current. A restart after the process was killed resumes from duty_fix.
 */
class DutyLocationService : Service() {
    /**
     * Its SupervisorJob keeps a failure in one of the upload and monitor children from cancelling
     * the other. onDestroy cancels both.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Conflated: while one upload runs, only the newest fix waits.
    private val uploads = Channel<LocationUpdateRequest>(Channel.CONFLATED)
    /**
     * monitor uses this to check that the main thread still answers: it records each tick, and
     * when request() returns true it posts acknowledge() to the main handler.
     */
    private val liveness = TrackingLiveness()
    private val main = Handler(Looper.getMainLooper())
    /**
     * A count of dropped fixes for each reason. onFix writes it on the main thread and snapshot
     * copies it on the monitor thread, so the map must handle both threads.
     */
    private val rejections = ConcurrentHashMap<FixRejection, Long>()
    private lateinit var locations: LocationManager
    private lateinit var power: PowerManager
    /**
     * Created when a session starts. monitor and onDestroy read its lease inside
     * synchronized(this).
     */
    private var cpu: DutyCpuPower? = null
    /**
     * Set once arm has succeeded and the loops are launched. A later start command then updates
     * only the end time and the message, so no second pair of loops is started.
     */
    private var running = false
    private var stopMessage: String? = null
    /**
     * Written on the main thread, by onStartCommand and by upload replies, and read by monitor on
     * Dispatchers.Default.
     */
    @Volatile private var dutyEnd: Instant? = null
    // Diagnostics; times are elapsed-realtime milliseconds.
    @Volatile private var fixes = 0L
    @Volatile private var accepted = 0L
    @Volatile private var gpsCallbacks = 0L
    @Volatile private var networkCallbacks = 0L
    /**
     * -1 means no fix has been accepted yet. Any real elapsedRealtimeNanos is larger, so the first
     * fix never counts as REPEATED.
     */
    @Volatile private var lastFixNanos = -1L
    @Volatile private var callbackAt: Long? = null
    @Volatile private var freshCallbackAt: Long? = null
    /**
     * null means registration was never tried and false means it failed or was refused. arm keeps
     * trying until it gets true.
     */
    @Volatile private var gnssRegistered: Boolean? = null
    @Volatile private var gnssRunning: Boolean? = null
    @Volatile private var satellites: Int? = null
    @Volatile private var satellitesUsed: Int? = null
    @Volatile private var gnssStatusAt: Long? = null

    /**
     * Fixes arrive on the main looper passed in arm. Only onLocationChanged does any work.
     */
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = onFix(location, callback = true)
        @Suppress("DEPRECATION")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }

    private val gnss = object : GnssStatus.Callback() {
        override fun onStarted() { gnssRunning = true }
        override fun onStopped() { gnssRunning = false }
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            satellites = status.satelliteCount
            // Counts the satellites the receiver used in its fix. For example, 12 visible
            // satellites with 7 used give satellites=12 and satellitesUsed=7.
            satellitesUsed = (0 until status.satelliteCount).count { status.usedInFix(it) }
            gnssStatusAt = SystemClock.elapsedRealtime()
        }
    }

    private val prefs get() = getSharedPreferences(PREFS, MODE_PRIVATE)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locations = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        power = getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Another component can ask for a fresh fix with this action. It never starts a session.
        if (intent?.action == CHECK_RECOVERY) {
            // Recovery only applies to a running session; a service created just for it stops.
            if (!running) {
                stopSelf()
                return START_NOT_STICKY
            }
            recover()
            TrackingState.message = "Recovery requested a fresh phone location."
            return START_STICKY
        }
        // A foreground start must reach startForeground even when it then stops at once.
        try {
            // Declares the location foreground type. If this throws, the session never starts and
            // finish records the reason.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (_: Exception) {
            finish("Location sharing could not start. Keep the app open, check permissions and tap Start duty again.")
            return START_NOT_STICKY
        }
        val saved = prefs
        // No intent means the system restarted the service: the session comes back from duty_fix.
        val end = (intent?.getStringExtra("duty_end") ?: saved.getString("duty_end", null))
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // The end must lie strictly in the future. An end equal to now already stops the service.
        if (end == null || !end.isAfter(Instant.now())) {
            finish("Duty has ended. Location sharing is off.")
            return START_NOT_STICKY
        }
        // duty_start keeps its saved value when the intent has none.
        saved.edit().putString("duty_end", end.toString())
            .putString("duty_start", intent?.getStringExtra("duty_start") ?: saved.getString("duty_start", null)).apply()
        dutyEnd = end
        if (!running) {
            // A null intent means the system restarted the process. The connection and session are
            // restored only when no user is loaded, and the saved fix and upload times come back
            // for display.
            if (intent == null) {
                if (RetrofitClient.currentUser == null) {
                    runCatching { getSharedPreferences("connection", MODE_PRIVATE).getString("url", null)?.let { RetrofitClient.configure(it) } }
                    SessionStore.restore(this)
                }
                TrackingState.lastFixAt = saved.getString("last_fix_at", null)
                TrackingState.lastUploadAt = saved.getString("last_upload_at", null)
            } else {
                // A new tracking session starts without the previous session's times.
                saved.edit().remove("last_fix_at").remove("last_upload_at").apply()
                TrackingState.lastFixAt = null
                TrackingState.lastUploadAt = null
            }
            // Fails only when no provider accepted a request. The loops are not launched in that
            // case.
            if (!arm()) {
                finish("Phone location could not start. Turn on Location, allow precise location and tap Start duty again.")
                return START_NOT_STICKY
            }
            running = true
            cpu = DutyCpuPower(power)
            scope.launch { upload() }
            // The upload loop runs on the main thread. The monitor loop runs on a background
            // thread because it blocks on its tick delay and on platform queries.
            scope.launch(Dispatchers.Default) { monitor() }
        }
        TrackingState.active = true
        TrackingState.message = sharingMessage()
        if (intent?.getBooleanExtra("check_recovery", false) == true) recover()
        // START_STICKY lets the system restart the service with a null intent, which takes the
        // restore branch above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends both loops before the listeners are removed and the CPU lease
        // is closed.
        scope.cancel()
        runCatching { locations.removeUpdates(listener) }
        runCatching { locations.unregisterGnssStatusCallback(gnss) }
        synchronized(this) { cpu?.lease?.close() }
        // A stopped session must not come back on a restart; its last times stay for display.
        prefs.edit().remove("duty_end").remove("duty_start").apply()
        TrackingState.active = false
        TrackingState.message = stopMessage ?: "Location sharing is off."
        super.onDestroy()
    }

    /**
     * onDestroy later shows the stored message in TrackingState. Otherwise a generic "off" text is
     * used.
     */
    private fun finish(message: String) {
        stopMessage = message
        stopSelf()
    }

    private fun sharingMessage() = "Sharing your location until ${timeLabel(dutyEnd?.toString())}."

    private fun notification() = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("On duty: sharing location")
        .setContentText("MMES shares your location until you end duty.")
        .setOngoing(true)
        .setContentIntent(packageManager.getLaunchIntentForPackage(packageName)?.let {
            // When the package has no launch intent, the notification gets no tap action.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        })
        .build()
        .also {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL, "Duty location sharing", NotificationManager.IMPORTANCE_LOW)
            )
        }

    /** (Re)registers for fixes from both providers; false when neither could be requested. */
    @SuppressLint("MissingPermission")
    private fun arm(): Boolean {
        // Clears earlier requests first, so a re-arm leaves only the requests made below.
        runCatching { locations.removeUpdates(listener) }
        // Counts the providers whose request did not throw. For example, if only the network
        // request throws, the count is 1 and arm still succeeds.
        val requested = PROVIDERS.count { provider ->
            runCatching {
                // A minimum distance of 0 keeps fixes coming at the 30 s interval even when the
                // phone does not move.
                locations.requestLocationUpdates(provider, FIX_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
            }.isSuccess
        }
        // The GNSS callback is registered at most once per successful attempt. It only feeds the
        // diagnostics.
        if (gnssRegistered != true) {
            gnssRegistered = runCatching {
                @Suppress("DEPRECATION")
                locations.registerGnssStatusCallback(gnss, main)
            }.getOrDefault(false)
        }
        return requested > 0
    }

    /** Re-arms the location requests and tries the newest cached fix at once. */
    @SuppressLint("MissingPermission")
    private fun recover() {
        if (!arm()) return
        // Takes the newest cached fix of either provider by elapsed-realtime time. It goes through
        // the same checks, so a cache older than 60 s is dropped as STALE.
        PROVIDERS.mapNotNull { runCatching { locations.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.elapsedRealtimeNanos }
            ?.let { onFix(it, callback = false) }
    }

    /**
     * Runs on the main thread. fixes counts every fix and accepted counts only those that pass, so
     * the diagnostic reports rejected as their difference.
     */
    private fun onFix(location: Location, callback: Boolean) {
        val now = SystemClock.elapsedRealtime()
        fixes++
        if (callback) {
            callbackAt = now
            when (location.provider) {
                LocationManager.GPS_PROVIDER -> gpsCallbacks++
                LocationManager.NETWORK_PROVIDER -> networkCallbacks++
            }
        }
        // Only the first failing check is counted for each fix.
        rejection(location)?.let { reason ->
            rejections.merge(reason, 1L) { a, b -> a + b }
            return
        }
        accepted++
        if (callback) freshCallbackAt = now
        // Advances only on acceptance, so REPEATED compares against the last uploaded fix.
        lastFixNanos = location.elapsedRealtimeNanos
        val recordedAt = Instant.ofEpochMilli(location.time).toString()
        TrackingState.lastFixAt = recordedAt
        prefs.edit().putString("last_fix_at", recordedAt).apply()
        // The channel is conflated, so trySend never waits. A newer request replaces one that has
        // not been picked up yet.
        uploads.trySend(
            LocationUpdateRequest(
                latitude = location.latitude,
                longitude = location.longitude,
                recordedAt = recordedAt,
                accuracyMeters = location.accuracy.toDouble(),
                isMock = LocationCompat.isMock(location),
                backgroundReady = running && restricted() != true,
            )
        )
    }

    /** The same limits as a status location: valid coordinates, accuracy, and at most 60 s old. */
    private fun rejection(location: Location): FixRejection? {
        // The age is measured on both the monotonic clock and the wall clock, and each must lie
        // between 0 and 60 s.
        val ageNanos = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        val ageMs = System.currentTimeMillis() - location.time
        return when {
            location.latitude !in -90.0..90.0 || location.longitude !in -180.0..180.0 -> FixRejection.RANGE
            // Accuracy must be present and between 0 and 10,000 metres.
            !location.hasAccuracy() || location.accuracy !in 0f..10_000f -> FixRejection.ACCURACY
            ageNanos < 0L || ageMs < 0L -> FixRejection.FUTURE
            // For example, a fix 61 s old on either clock is stale, because 61,000 > 60,000 ms.
            ageNanos > MAX_AGE_MS * 1_000_000L || ageMs > MAX_AGE_MS -> FixRejection.STALE
            // Catches a cached fix from recover that is the same as, or older than, a fix already
            // accepted.
            location.elapsedRealtimeNanos <= lastFixNanos -> FixRejection.REPEATED
            else -> null
        }
    }

    /**
     * Each pass waits for the next conflated request. The loop ends when the scope is cancelled.
     */
    private suspend fun upload() {
        for (request in uploads) {
            val token = RetrofitClient.authToken
            // Without a token the request is dropped and the loop waits for the next fix.
            if (token.isNullOrBlank()) {
                TrackingState.message = "Log in again to keep sharing your location."
                continue
            }
            try {
                val response = RetrofitClient.apiService.updateLocation("Bearer $token", request)
                // A non-OK reply is dropped and neither time nor end is updated. The next fix
                // carries on.
                if (response.status != "OK") {
                    TrackingState.message = response.message ?: "The server did not record the location."
                    continue
                }
                val at = Instant.now().toString()
                TrackingState.lastUploadAt = at
                prefs.edit().putString("last_upload_at", at).apply()
                // The server may move the end of duty, for example after an approved extension.
                response.dutyEndsAt?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { end ->
                    dutyEnd = end
                    prefs.edit().putString("duty_end", end.toString()).apply()
                }
                TrackingState.message = sharingMessage()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the loop instead of being reported as
                // an upload failure.
                throw e
            } catch (e: HttpException) {
                // 401: the login expired; 409: duty is no longer active on the server.
                if (e.code() == 401 || e.code() == 409) finish(jobError(e)) else TrackingState.message = jobError(e)
            } catch (_: Exception) {
                TrackingState.message = "Location upload failed. It is retried with the next location."
            }
        }
    }

    /**
     * Runs off the main thread: keeps the CPU lease for the time left, stops at duty end, checks that
     * the main thread still answers, and writes the diagnostic lines.
     */
    private suspend fun monitor() {
        while (true) {
            val elapsed = SystemClock.elapsedRealtime()
            // Keeps the previous tick's time so the snapshot can report the gap between ticks.
            val previous = liveness.monitorAt
            liveness.monitorAt = elapsed
            if (liveness.request(elapsed)) main.post { liveness.acknowledge() }
            // Milliseconds left until the end. With no end set this is negative, which leaves the
            // lease to maintain.
            val remaining = (dutyEnd?.toEpochMilli() ?: 0L) - System.currentTimeMillis()
            // False when there is no lease or maintain refuses it. The service then stops below.
            val held = synchronized(this) { cpu?.lease?.maintain(elapsed, remaining) ?: false }
            // A platform query that fails must not stop sharing; the line then says why.
            Log.i(TAG, runCatching { snapshot(elapsed, previous).line() }.getOrElse { "Tracking diagnostic v=2 failed=$it" })
            Log.i(TAG, liveness.line(elapsed, SystemClock.uptimeMillis()))
            if (!held) {
                // finish runs on the main thread, where the service's other stop paths run.
                withContext(Dispatchers.Main) { finish("Duty time ended. Location sharing is off.") }
                return
            }
            delay(TICK_MS)
        }
    }

    /**
     * null below API 28 or when the query throws. onFix treats null as not restricted.
     */
    private fun restricted(): Boolean? = if (Build.VERSION.SDK_INT >= 28)
        runCatching { (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted }.getOrNull()
    else null

    private fun snapshot(now: Long, previousMonitor: Long): TrackingDiagnosticSnapshot {
        val display = runCatching {
            (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)?.state
        }.getOrNull()
        fun enabled(provider: String) = runCatching { locations.isProviderEnabled(provider) }.getOrNull()
        return TrackingDiagnosticSnapshot(
            fixes = fixes,
            rejected = fixes - accepted,
            accepted = accepted,
            fixAgeSeconds = lastFixNanos.takeIf { it >= 0L }?.let { diagnosticAgeSeconds(now, it / 1_000_000L) },
            monitorGapSeconds = diagnosticAgeSeconds(now, previousMonitor.takeIf { it >= 0L }),
            callbackAgeSeconds = diagnosticAgeSeconds(now, callbackAt),
            freshCallbackAgeSeconds = diagnosticAgeSeconds(now, freshCallbackAt),
            gpsCallbacks = gpsCallbacks,
            networkCallbacks = networkCallbacks,
            rejections = HashMap(rejections),
            interactive = power.isInteractive,
            display = when (display) {
                null -> TrackingDisplay.UNKNOWN
                Display.STATE_ON -> TrackingDisplay.ON
                Display.STATE_OFF -> TrackingDisplay.OFF
                // Both doze display states are reported as DOZE.
                Display.STATE_DOZE, Display.STATE_DOZE_SUSPEND -> TrackingDisplay.DOZE
                else -> TrackingDisplay.OTHER
            },
            idle = power.isDeviceIdleMode,
            saver = power.isPowerSaveMode,
            dozeExempt = runCatching { power.isIgnoringBatteryOptimizations(packageName) }.getOrNull(),
            lowPowerStandby = if (Build.VERSION.SDK_INT >= 33) power.isLowPowerStandbyEnabled else null,
            standbyExempt = if (Build.VERSION.SDK_INT >= 34) power.isExemptFromLowPowerStandby else null,
            locationPowerMode = if (Build.VERSION.SDK_INT >= 28) power.locationPowerSaveMode else null,
            gps = enabled(LocationManager.GPS_PROVIDER),
            network = enabled(LocationManager.NETWORK_PROVIDER),
            restricted = restricted(),
            gnssRegistered = gnssRegistered,
            gnssRunning = gnssRunning,
            satellites = satellites,
            satellitesUsed = satellitesUsed,
            gnssStatusAgeSeconds = diagnosticAgeSeconds(now, gnssStatusAt),
        )
    }

    companion object {
        /**
         * Public so other components can send a recovery request.
         */
        const val CHECK_RECOVERY = "com.jalritor.fieldservice.pilot.CHECK_RECOVERY"
        /**
         * The duty_fix preferences, which hold duty_end, duty_start and the last fix and upload
         * times.
         */
        private const val PREFS = "duty_fix"
        private const val CHANNEL = "duty-location"
        private const val NOTIFICATION_ID = 19002
        private const val TAG = "MMESTracking"
        /**
         * Matches the 30 s monitor tick. This is the minimum time asked between fixes from each
         * provider.
         */
        private const val FIX_INTERVAL_MS = 30_000L
        /**
         * The oldest fix, on either clock, that rejection still accepts.
         */
        private const val MAX_AGE_MS = 60_000L
        private const val TICK_MS = 30_000L
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
