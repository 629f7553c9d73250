/*
 * Runs the background sync service, the work-review notifications and the job reminder alarms
 * under Robolectric as the system would trigger them. A MockWebServer serves a technician profile,
 * an empty job list and a staff-alerts feed holding one active assignment. setUp clears the sync,
 * reminder and notification-delivery preferences, grants POST_NOTIFICATIONS and signs in the
 * technician. Tests start JobSyncService with JobParameters built by reflection and poll the main
 * looper until notifications or stored results appear. They then inspect the shadow
 * NotificationManager, JobScheduler and AlarmManager.
 */
package com.jalritor.fieldservice.shell

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ClipData
import android.content.Context
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PersistableBundle
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.DutyAlertNotifications
import com.jalritor.fieldservice.JobReminders
import com.jalritor.fieldservice.JobSyncService
import com.jalritor.fieldservice.StaffNotifications
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.CustomerWorkEscalation
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.LoginUser
import java.time.Instant
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The periodic background check and the reminder alarms, run as the system runs them. */
@RunWith(RobolectricTestRunner::class)
class BackgroundChecksTest {
    private val server = MockWebServer()
    private val user = LoginUser("u-tech", "T100", "Tara Tech", "FIELD_TECHNICIAN")
    /**
     * Getters, so each use reads TestSupport.context as it is at that moment.
     */
    private val context get() = TestSupport.context
    private val notifications get() = context.getSystemService(NotificationManager::class.java)

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // The alerts feed has no events, only the active assignment ev-7, which is what the
            // periodic run should turn into a notification.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/api/operations/profile" -> json(
                    """{"status":"OK","profile":{"id":"u-tech","employeeId":"T100","fullName":"Tara Tech","role":"FIELD_TECHNICIAN",
                    "availability":"AVAILABLE","dutyEndsAt":null}}""",
                )
                "/api/jobs" -> json("""{"status":"OK","jobs":[]}""")
                "/api/operations/alerts" -> json(
                    """{"status":"OK","ownerId":"u-tech","role":"FIELD_TECHNICIAN","events":[],"hasMore":false,"nextCursor":null,
                    "generatedAt":"2025-01-01T00:00:00Z","activeAssignments":[{"id":"ev-7","kind":"ASSIGNMENT","title":"New ticket JOB-7",
                    "body":"Asha Rao, MG Road","createdAt":"2025-01-01T00:00:00Z","route":"jobs","jobId":"job-7"}]}""",
                )
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        TestSupport.useServer(server)
        // Clears the three preference files the background code writes, so counters and stored
        // results start empty.
        listOf("background_sync", "reminders", "staff_notification_delivery").forEach {
            context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
        }
        // Notification posting needs this runtime permission.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TestSupport.signIn(user)
    }

    @After fun tearDown() {
        server.shutdown()
    }

    /** JobParameters has no public constructor; this is the framework's own (API 35). */
    private fun params(jobId: Int): JobParameters = JobParameters::class.java.getConstructor(
        IBinder::class.java, String::class.java, Int::class.javaPrimitiveType, PersistableBundle::class.java, Bundle::class.java,
        ClipData::class.java, Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
        Boolean::class.javaPrimitiveType, Array<Uri>::class.java, Array<String>::class.java, Network::class.java,
    ).newInstance(null, null, jobId, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each time, then asserts, so a
     * timeout fails the test instead of returning quietly.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Titles of every notification currently posted.
     */
    private fun titles() = shadowOf(notifications).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test fun periodicRunPostsAssignmentNotificationFromStaffAlerts() {
        assertTrue(BackgroundJobSync.schedule(context))
        val service = Robolectric.setupService(JobSyncService::class.java)
        // onStartJob returns true for the scheduled job id, so the work continues after the call
        // returns.
        assertTrue(service.onStartJob(params(BackgroundJobSync.JOB_ID)))
        // The tag combines the account's staff scope with the event id, so the same event is
        // posted under one tag.
        val tag = "staff:${StaffNotifications.scope(BackgroundJobSync.account()!!)}:ev-7"
        waitFor { shadowOf(notifications).getNotification(tag, 19010) != null }
        val posted = shadowOf(notifications).getNotification(tag, 19010)
        assertEquals("New ticket JOB-7", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(StaffNotifications.ASSIGNMENTS, posted.channelId)
        // The same run refreshed the jobs and recorded both checks.
        val prefs = BackgroundJobSync.prefs(context)
        // The run also records a success stamp under "<user id>:success".
        waitFor { prefs.getString("u-tech:success", null) != null }
        // The alert counter for this scope reads 1 after the single assignment is posted.
        assertEquals(1, prefs.getInt("${StaffNotifications.scope(BackgroundJobSync.account()!!)}:alertPosted", 0))
    }

    @Test fun oneOffSyncRunsThroughTheSameServiceOnlyWhileChecksAreOn() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        assertTrue(BackgroundJobSync.requestSync(context))
        val pending = scheduler.getPendingJob(BackgroundJobSync.SYNC_NOW_ID)
        assertNotNull(pending)
        // The sync-now job is a one-off, not periodic.
        assertFalse(pending!!.isPeriodic)
        val service = Robolectric.setupService(JobSyncService::class.java)
        // An unknown job id is refused.
        assertFalse(service.onStartJob(params(4242)))
        assertTrue(service.onStartJob(params(BackgroundJobSync.SYNC_NOW_ID)))
        waitFor { "New ticket JOB-7" in titles() }
        BackgroundJobSync.setEnabled(context, false)
        assertFalse(BackgroundJobSync.requestSync(context))
        // With checks off, neither a new request nor a start under the sync-now id is accepted.
        assertFalse(service.onStartJob(params(BackgroundJobSync.SYNC_NOW_ID)))
        // Turns checks back on for later tests.
        BackgroundJobSync.setEnabled(context, true)
    }

    @Test fun workReviewsAlreadyShownDoNotHoldBackLaterOnes() {
        TestSupport.signIn(LoginUser("u-ceo", "CEO-01", "Meera Rao", "CEO"))
        // Twenty-one escalations with distinct ids c1 to c21.
        val escalated = (1..21).map { CustomerWorkEscalation("c$it", "JOB-$it", "Leak after service", "ESCALATED") }
        DutyAlertNotifications.showWorkReview(context, BackgroundJobSync.account()!!, escalated, emptyList())
        // One call posts 20 of the 21.
        assertEquals(20, shadowOf(notifications).allNotifications.size)
        // The same 21 again: the 20 shown are skipped and the 21st is posted.
        DutyAlertNotifications.showWorkReview(context, BackgroundJobSync.account()!!, escalated, emptyList())
        assertEquals(21, shadowOf(notifications).allNotifications.size)
    }

    /**
     * A postponed job assigned to the signed-in technician, due again at the given instant.
     */
    private fun postponedJob(id: String, until: Instant) = Job(
        id = id, jobNumber = "JOB-$id", jobType = "SERVICE", serviceCategory = "AC", natureOfWork = "Repair", priority = "NORMAL",
        status = "POSTPONED", createdAt = "2025-01-01T00:00:00Z", customerName = "Asha Rao", customerMobile = "9000000000",
        siteAddress = "MG Road", latitude = 12.97, longitude = 77.59, technicianId = "u-tech", technicianName = "Tara Tech",
        technicianEmployeeId = "T100", assignmentMethod = null, assignmentReason = null, siteVisitTechnicianApproved = false,
        siteVisitApprovedBy = null, siteVisitApprovalReason = null, postponedUntil = until.toString(),
    )

    @Test fun reminderAlarmBroadcastShowsItsNotification() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The job is due 1,200 ms from now, so its alarm is set but has not fired yet.
        JobReminders.check(context, listOf(postponedJob("j1", Instant.now().plusMillis(1_200))))
        val alarm = alarms.nextScheduledAlarm
        assertNotNull(alarm)
        // Scheduling alone shows nothing.
        assertFalse("MMES job due" in titles())
        // Sleeps past the due time so the job is due when the broadcast arrives.
        Thread.sleep(1_300)
        // The system fires the alarm's broadcast; the manifest's ReminderReceiver takes it.
        alarm!!.operation!!.send()
        // Idles the main looper so the receiver runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("MMES job due" in titles())
    }

    @Test fun completeJobListCancelsRemindersOfVanishedJobsButPartialListKeepsThem() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val later = Instant.now().plusSeconds(3_600)
        JobReminders.check(context, listOf(postponedJob("j1", later), postponedJob("j2", later)))
        // One alarm for each postponed job.
        assertEquals(2, alarms.scheduledAlarms.size)
        // 500 other jobs: the list may be cut off, so j1 and j2 may still exist.
        JobReminders.check(context, (1..500).map { postponedJob("other$it", later).copy(status = "NEW") })
        // Neither alarm is cancelled after the 500-job list.
        assertEquals(2, alarms.scheduledAlarms.size)
        JobReminders.check(context, listOf(postponedJob("j2", later)))
        // A short list without j1 cancels j1's alarm and keeps j2's.
        assertEquals(1, alarms.scheduledAlarms.size)
        // A reboot sets the remaining alarm again from the stored catalog.
        alarms.scheduledAlarms.toList().forEach { context.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }
        // Every alarm is gone, as after a restart.
        assertNull(alarms.nextScheduledAlarm)
        // The boot broadcast is limited to this app's package.
        context.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Only j2's alarm is set again, since j1 was dropped earlier.
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
