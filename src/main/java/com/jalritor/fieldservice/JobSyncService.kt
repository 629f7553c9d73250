/*
 * Runs the background job check under JobScheduler. onStartJob accepts only the two known job ids,
 * and only while BackgroundJobSync is enabled. It restores the connection and session if needed,
 * then launches BackgroundJobSync.checkAll on the main dispatcher. onStopJob and onDestroy cancel
 * that work.
 */
package com.jalritor.fieldservice

import android.app.job.JobParameters
import android.app.job.JobService

import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class JobSyncService : JobService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // 19001 is the background job sync job id; SYNC_NOW_ID is the one-off check of requestSync.
        if ((params.jobId != 19001 && params.jobId != BackgroundJobSync.SYNC_NOW_ID) || !BackgroundJobSync.enabled(this)) return false
        // The saved "connection" url is applied before the session is restored; a failure to
        // configure it is ignored.
        if (RetrofitClient.currentUser == null) {
            runCatching { getSharedPreferences("connection", MODE_PRIVATE).getString("url", null)?.let { RetrofitClient.configure(it) } }
            SessionStore.restore(this)
        }
        val account = BackgroundJobSync.account() ?: return false
        if (!StaffAlertSync.allowedRole(account.user.role)) return false
        work = scope.launch {
            BackgroundJobSync.checkAll(this@JobSyncService, account)
            // false asks for no retry; if the coroutine is cancelled first, this line is not
            // reached.
            jobFinished(params, false)
        }
        // true tells JobScheduler the job continues until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        work = null
        // The job is rescheduled after a system stop only while background sync is still enabled.
        return BackgroundJobSync.enabled(this)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
