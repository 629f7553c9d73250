/*
 * Wraps a partial wake lock that is not reference counted in a DutyCpuLease, so the lease's timed
 * acquires and single release drive the lock.
 */
package com.jalritor.fieldservice

import android.os.PowerManager

class DutyCpuPower(power: PowerManager) {
    private val wake = power.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "MMES:live-duty-cpu"
    ).apply { setReferenceCounted(false) }

    val lease = DutyCpuLease(
        acquire = { remaining -> wake.acquire(remaining) },
        release = { if (wake.isHeld) wake.release() }
    )

    internal val isHeld: Boolean
        get() = wake.isHeld
}
