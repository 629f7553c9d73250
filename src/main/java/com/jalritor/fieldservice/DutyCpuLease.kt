package com.jalritor.fieldservice

/** Keeps a bounded wake lock lease and renews it before it expires, instead of holding an
 * open-ended wake lock.
 */
class DutyCpuLease(
    private val acquire: (Long) -> Unit,
    private val release: () -> Unit
) {
    private var closed = false
    private var expiresAt = 0L
    private var renewAt = 0L

    /**
     * Call this repeatedly with the time left on duty. It returns false once closed or out of
     * time. For example, with 200 s remaining it acquires 90 s and renews at +45 s.
     */
    fun maintain(now: Long, remaining: Long): Boolean {
        if (closed) return false
        // Running out of time ends the lease for good, and later calls return false.
        if (remaining <= 0L) {
            close()
            return false
        }
        // The lease also renews once it has already expired, even if renewAt was missed.
        if (now >= renewAt || now >= expiresAt) {
            val lease = minOf(CPU_LEASE_MS, remaining)
            acquire(lease)
            expiresAt = now + lease
            // A full lease is renewed halfway through; a shorter one is renewed when it ends.
            renewAt = now + minOf(CPU_LEASE_MS / 2, lease)
        } else if (remaining < expiresAt - now) {
            // Shorten the current lease when less time remains than it still covers.
            acquire(remaining)
            expiresAt = now + remaining
            // The renewal time must not fall after the new, earlier expiry.
            renewAt = minOf(renewAt, expiresAt)
        }
        return true
    }

    /**
     * Closing twice has no effect, so release runs at most once.
     */
    fun close() {
        if (closed) return
        closed = true
        release()
    }

    private companion object {
        const val CPU_LEASE_MS = 90_000L
    }
}
