/*
 * Opens private SharedPreferences for job progress updates, either keyed by server or unkeyed.
 */
package com.jalritor.fieldservice.network

import android.content.Context
import android.content.SharedPreferences

object ProgressAttempts {
    fun prefs(context: Context, server: String): SharedPreferences =
        context.getSharedPreferences("job_updates_" + JobDrafts.key("progress", server), Context.MODE_PRIVATE)

    /**
     * Unkeyed job_updates file, without the server-derived suffix that prefs adds.
     */
    fun legacy(context: Context): SharedPreferences =
        context.getSharedPreferences("job_updates", Context.MODE_PRIVATE)
}
