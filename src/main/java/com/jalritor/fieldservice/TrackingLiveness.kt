/*
 * Tracks whether a request is outstanding and when the monitor last ran, and reports both ages in
 * a log line, where -1 means none.
 */
package com.jalritor.fieldservice

import java.util.concurrent.atomic.AtomicLong

class TrackingLiveness {
    private val pendingSince = AtomicLong(-1L)

    @Volatile
    var monitorAt: Long = -1L

    /**
     * Only the first request after an acknowledge records its time, and any later request returns
     * false.
     */
    fun request(at: Long): Boolean = pendingSince.compareAndSet(-1L, at)

    fun acknowledge() {
        pendingSince.set(-1L)
    }

    fun line(elapsed: Long, uptime: Long): String {
        val pending = pendingSince.get()
        val lastMonitor = monitorAt
        val pendingAge = if (pending < 0L) -1L else (elapsed - pending).coerceAtLeast(0L)
        val monitorAge = if (lastMonitor < 0L) -1L else (elapsed - lastMonitor).coerceAtLeast(0L)
        return "Tracking liveness v=1 elapsedMs=$elapsed uptimeMs=$uptime " +
            "mainPendingMs=$pendingAge monitorAgeMs=$monitorAge"
    }
}
