/*
 * Filters saved jobs locally by a status group, then by a case-insensitive text match over the
 * job's non-null descriptive fields joined with spaces.
 */
package com.jalritor.fieldservice.network

fun searchSavedJobs(jobs: List<Job>, query: String, state: String): List<Job> {
    val needle = query.trim()
    return jobs.filter { job ->
        // Unknown states (e.g. "ALL") do not filter by status
        val stateMatch = when (state) {
            "OPEN" -> job.status !in setOf("COMPLETED", "CLOSED", "CANCELLED")
            "UNASSIGNED" -> job.technicianId == null && job.status !in setOf("COMPLETED", "CLOSED", "CANCELLED")
            "PENDING", "POSTPONED", "COMPLETED", "CONTINUE_NEXT_DAY" -> job.status == state
            else -> true
        }
        // Trimming turns a blank query into an empty needle that every string contains, so only
        // stateMatch decides; joining with spaces also lets a needle span two adjacent fields.
        stateMatch && listOfNotNull(
            job.jobNumber,
            job.customerName,
            job.customerMobile,
            job.siteAddress,
            job.natureOfWork,
            job.serviceCategory,
            job.technicianName,
            job.technicianEmployeeId
        ).joinToString(" ").contains(needle, ignoreCase = true)
    }
}
