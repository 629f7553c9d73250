/*
 * Captures one device location for a job status update and returns it as a StatusLocation, or
 * throws LocationCaptureException with a message the user can act on. It first checks the
 * fine-location grant and keeps only the GPS and network providers that report enabled. The newest
 * cached fix that passes isUsable is returned straight away. Otherwise one listener is registered
 * on every enabled provider, and the code waits up to 25 seconds for a usable fix. The listener is
 * removed on success, on cancellation or timeout, and when registration fails.
 */
package com.jalritor.fieldservice.network

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import java.time.Instant
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The grant is checked at runtime just below. A later revocation surfaces as a SecurityException
 * during registration, which is mapped to its own message.
 */
@SuppressLint("MissingPermission")
suspend fun captureStatusLocation(context: Context): StatusLocation {
    if (
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        throw LocationCaptureException("Allow precise location, then retry the job update.")
    }

    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // If isProviderEnabled throws, that provider counts as disabled and is dropped rather than
    // aborting the capture.
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
    if (providers.isEmpty()) {
        throw LocationCaptureException("Turn on phone Location, then retry.")
    }

    // Each provider's cached fix is read, and any read that fails is dropped. The usable fix with
    // the largest boot-clock timestamp wins, so GPS at 100 s and network at 120 s picks network.
    // The let returns from the whole function.
    providers.mapNotNull { provider ->
        runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
    }
        .filter(::isUsable)
        .maxByOrNull { it.elapsedRealtimeNanos }
        ?.let { return it.toStatusLocation() }

    // No usable cached fix: listen on the enabled providers until a usable one arrives or the timeout ends.
    val location = withContext(Dispatchers.Main.immediate) {
        // On timeout this yields null, which the elvis below turns into the "No fresh location"
        // exception.
        withTimeoutOrNull(25_000L) {
            suspendCancellableCoroutine<Location> { continuation ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // The isActive check skips fixes that arrive from the other provider after
                        // the continuation has already resumed.
                        if (isUsable(location) && continuation.isActive) {
                            // The same listener is registered on every provider, so one removal
                            // stops all of them before resuming.
                            manager.removeUpdates(this)
                            continuation.resume(location)
                        }
                    }
                    @Suppress("DEPRECATION")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                    override fun onProviderEnabled(provider: String) = Unit
                    override fun onProviderDisabled(provider: String) = Unit
                }
                // Timeout also cancels this block, so the listener is unregistered whenever the
                // wait ends without a fix.
                continuation.invokeOnCancellation { runCatching { manager.removeUpdates(listener) } }
                try {
                    providers.forEach { provider ->
                        manager.requestLocationUpdates(
                            provider,
                            0L,
                            0f,
                            listener,
                            Looper.getMainLooper(),
                        )
                    }
                } catch (error: Exception) {
                    // Undoes any registrations that succeeded before the failure. Only a
                    // SecurityException gets the permission message.
                    runCatching { manager.removeUpdates(listener) }
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            LocationCaptureException(
                                if (error is SecurityException)
                                    "Location permission changed. Allow precise location and retry."
                                else "Phone location capture could not start. Check Location and retry."
                            )
                        )
                    }
                }
            }
        }
    } ?: throw LocationCaptureException(
        "No fresh location yet. Move near a window or outdoors and retry."
    )

    return location.toStatusLocation()
}

private fun isUsable(location: Location): Boolean {
    // The fix must have valid coordinates and a reported accuracy between 0 and 10,000 metres.
    if (
        location.latitude !in -90.0..90.0 ||
        location.longitude !in -180.0..180.0 ||
        !location.hasAccuracy() ||
        location.accuracy !in 0f..10_000f
    ) return false
    val locationAgeNanos =
        SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
    // Age on the boot clock must be 0 to 60 s inclusive, because the exclusive bound is one
    // nanosecond past 60 s. A negative age means the timestamp is ahead of the current boot clock.
    if (locationAgeNanos !in 0 until 60_000_000_001L) return false
    // Wall-clock age must also fall within 0 to 60,000 ms, so a fix 61 s old by either clock is
    // rejected.
    val fixAgeMs = System.currentTimeMillis() - location.time
    return fixAgeMs in 0..60_000
}

/**
 * recordedAt is the fix's wall-clock time rendered by Instant as UTC ISO-8601. isMock carries the
 * platform's mock flag for the fix.
 */
private fun Location.toStatusLocation(): StatusLocation = StatusLocation(
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = accuracy.toDouble(),
    recordedAt = Instant.ofEpochMilli(time).toString(),
    isMock = LocationCompat.isMock(this),
)
