/*
 * Keeps per-job draft values for notes and status reasons through JobDrafts, keyed by owner, job
 * id and assignment version. save checks the keys and lengths, merges the new values over what
 * load returns, and writes the whole map back. clearReason writes the map back without one status
 * entry.
 */
package com.jalritor.fieldservice.network

import android.content.Context

object JobNotes {
    private val reasonKeys = setOf("notes", "PENDING", "CONTINUE_NEXT_DAY", "POSTPONED", "POSTPONED_DATE")

    /**
     * A new assignmentVersion gives a new key, so drafts saved under an earlier version are not
     * read back.
     */
    private fun ownerKey(owner: String, job: Job): String = "$owner:work:${job.id}:${job.assignmentVersion}"

    fun load(context: Context, owner: String, server: String, job: Job): Map<String, String> =
        JobDrafts.load(context, ownerKey(owner, job), server)

    fun save(context: Context, owner: String, server: String, job: Job, values: Map<String, String>) {
        require(values.keys.all(reasonKeys::contains))
        require(values.values.all { it.length <= 2000 })
        val merged = load(context, owner, server, job) + values
        JobDrafts.save(context, ownerKey(owner, job), server, merged)
    }

    fun clear(context: Context, owner: String, server: String, job: Job): Boolean =
        JobDrafts.remove(context, ownerKey(owner, job), server)

    fun clearReason(context: Context, owner: String, server: String, job: Job, status: String) {
        load(context, owner, server, job).toMutableMap().apply {
            remove(status)
            if (status == "POSTPONED") remove("POSTPONED_DATE")
            JobDrafts.save(context, ownerKey(owner, job), server, this)
        }
    }
}
