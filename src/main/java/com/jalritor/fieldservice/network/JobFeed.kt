/*
 * Holds the job list and rejects stale refreshes. A caller takes a token from beginRefresh before
 * fetching, then passes it to acceptRefresh. The list is replaced only if no update ran in
 * between.
 */
package com.jalritor.fieldservice.network

class JobFeed(initial: List<Job>) {
    var jobs: List<Job> = initial
        private set
    // Bumped on every local update so refresh results started earlier are rejected.
    private var generation = 0L

    fun beginRefresh(): Long = generation

    fun acceptRefresh(started: Long, incoming: List<Job>): Boolean {
        if (started != generation) return false
        jobs = incoming
        return true
    }

    fun update(job: Job) {
        generation += 1
        val current = jobs
        // An existing id is replaced in place, keeping its position.
        jobs = if (current.any { it.id == job.id }) {
            current.map { if (it.id == job.id) job else it }
        } else {
            (listOf(job) + current).take(500)
        }
    }
}
