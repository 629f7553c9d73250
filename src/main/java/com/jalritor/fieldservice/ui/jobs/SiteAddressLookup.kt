/*
 * Looks up a typed site address through the platform Geocoder and turns the results into labelled
 * coordinates. On Android 13 and later the asynchronous listener API is used; older versions run
 * the blocking call on a small shared thread pool. Both paths resume one cancellable coroutine,
 * and every failure reaches the caller as an IOException. The returned list is then filtered,
 * labelled and de-duplicated.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Has no core threads and a SynchronousQueue, so at most two lookups run at once and idle threads
 * end after 30 seconds; daemon threads do not keep the process alive.
 */
@Suppress("DEPRECATION")
private val legacyLookupExecutor = ThreadPoolExecutor(
    0,
    2,
    30L,
    TimeUnit.SECONDS,
    SynchronousQueue(),
) { runnable ->
    Thread(runnable, "mmes-address-lookup").apply { isDaemon = true }
}

suspend fun resolveSiteAddress(
    context: Context,
    query: String,
): List<SiteAddressMatch> {
    // Without a Geocoder backend, the lookup fails at once instead of returning an empty list.
    if (!Geocoder.isPresent()) throw IOException("Address lookup is unavailable")
    val geocoder = Geocoder(context.applicationContext, Locale.ENGLISH)
    // Suspends until one of the branches below resumes the continuation with results or an error.
    val addresses = suspendCancellableCoroutine<List<Address>> { continuation ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Requests up to 5 matches, and the listener delivers them on a later callback.
            geocoder.getFromLocationName(
                query,
                5,
                object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) {
                        // The isActive check skips callbacks that arrive after cancellation or
                        // after the continuation has completed.
                        if (continuation.isActive) continuation.resume(addresses)
                    }

                    // The platform error text is dropped and replaced with a fixed message.
                    override fun onError(errorMessage: String?) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(IOException("Address lookup failed"))
                        }
                    }
                },
            )
        } else {
            // Older versions block inside the pool thread, so the caller's thread is never held.
            try {
                @Suppress("DEPRECATION")
                val future = legacyLookupExecutor.submit(
                    Runnable {
                        // A null result becomes an empty list, and any exception, including an
                        // interrupt from cancellation, becomes an IOException.
                        try {
                            @Suppress("DEPRECATION")
                            val result = geocoder.getFromLocationName(query, 5).orEmpty()
                            if (continuation.isActive) continuation.resume(result)
                        } catch (error: Exception) {
                            if (continuation.isActive) {
                                continuation.resumeWithException(
                                    IOException(
                                        "Address lookup unavailable. Choose the client site pin instead.",
                                    ),
                                )
                            }
                        }
                    },
                )
                // Cancelling the caller cancels the pool task with an interrupt.
                continuation.invokeOnCancellation { future.cancel(true) }
            } catch (error: RejectedExecutionException) {
                // All lookup threads are busy; the queue holds no waiting tasks.
                continuation.resumeWithException(
                    IOException("Address lookup is busy. Choose the site pin instead."),
                )
            }
        }
    }
    // When an address has no lines, maxAddressLineIndex is -1 and 0..-1 is empty, so the label
    // falls back to named parts; lines "12 Main St" and "Springfield" give "12 Main St,
    // Springfield".
    return addresses.asSequence()
        // Keep only finite coordinates inside the valid latitude/longitude ranges.
        .filter { address ->
            address.hasLatitude() &&
                address.hasLongitude() &&
                abs(address.latitude) <= Double.MAX_VALUE &&
                abs(address.longitude) <= Double.MAX_VALUE &&
                address.latitude in -90.0..90.0 &&
                address.longitude in -180.0..180.0
        }
        .map { address ->
            val line = (0..address.maxAddressLineIndex)
                .mapNotNull(address::getAddressLine)
                .joinToString(", ")
                .ifBlank {
                    // Null parts are skipped: locality "Springfield" and adminArea "Ohio" give
                    // "Springfield, Ohio".
                    listOfNotNull(
                        address.featureName,
                        address.locality,
                        address.adminArea,
                        address.countryName,
                    ).joinToString(", ")
                }
            // Blank labels are dropped next, and matches with the same label and coordinates keep
            // only the first, in result order.
            SiteAddressMatch(line, address.latitude, address.longitude)
        }
        .filter { it.label.isNotBlank() }
        .distinctBy { Triple(it.label, it.latitude, it.longitude) }
        .toList()
}
