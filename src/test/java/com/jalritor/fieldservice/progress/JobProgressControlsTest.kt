/*
 * Drives the JobProgressControls composable under Robolectric against a MockWebServer that plays
 * the job API, then checks which progress, retry and rejection requests the controls send. setUp
 * installs a dispatcher that records each request as a "method path" and body pair in calls.
 * Progress posts are answered by echoing the sent status onto the fixed job, or with 500 while
 * progressFails is set. The setup then signs in, clears saved progress attempts, grants location
 * and sets a fresh GPS fix. It renders the controls beside a card line that reflects shown, which
 * the controls' callback replaces. Tests click, wait on the card text, then inspect calls and the
 * attempt store.
 */
package com.jalritor.fieldservice.progress

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.StaffNotifications
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobProgressRequest
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.ProgressAttempts
import com.jalritor.fieldservice.network.RejectJobRequest
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.jobs.JobProgressControls
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class JobProgressControlsTest {
    @get:Rule val compose = createComposeRule()
    private val server = MockWebServer()
    private val gson = Gson()
    /**
     * The technician id here becomes the job's technicianId and is part of the attempt key read by
     * attempt().
     */
    private val user = LoginUser("7b0c4c52-1d2e-4f43-9a57-2a4c3f1e9d01", "FT-01", "Ravi Kumar", "FIELD_TECHNICIAN")
    /**
     * Starts in NEW with assignmentVersion 3; tests expect that 3 to come back as the expected
     * version in every request.
     */
    private val job = testJob(user.id)
    /**
     * The dispatcher appends on the server's thread while the test thread reads, so a
     * copy-on-write list lets reads see a stable snapshot.
     */
    private val calls = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Set by the test thread and read in dispatch on the server thread, hence volatile.
     */
    @Volatile private var progressFails = false
    /**
     * Compose state, so the controls' callback assigning a new job recomposes the card line; it
     * starts as the unchanged fixture job.
     */
    private var shown by mutableStateOf(job)

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body buffer is read once here and stored, because reading it consumes it.
                val body = request.body.readUtf8()
                calls += "${request.method} ${request.path}" to body
                val path = request.path.orEmpty()
                return when {
                    // The failure branch comes before the normal progress branch so that
                    // progressFails wins for every progress post.
                    path.endsWith("/progress") && progressFails -> MockResponse().setResponseCode(500)
                    path.endsWith("/progress") -> {
                        val sent = gson.fromJson(body, JobProgressRequest::class.java)
                        // The reply echoes the sent status on the fixture job: sending ACCEPTED
                        // yields a job with status ACCEPTED and version 3, which the card then
                        // shows as "ACCEPTED / <user id>".
                        ok(mapOf("status" to "OK", "job" to job.copy(status = sent.status)))
                    }
                    path.endsWith("/reject") -> ok(mapOf("status" to "OK", "saved" to true))
                    // Only this reply carries technicianId null and version 4, the state the
                    // rejection test waits to see on the card as "unassigned".
                    path == "/api/jobs/${job.id}" -> ok(mapOf("status" to "OK", "job" to job.copy(technicianId = null, assignmentVersion = 4)))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        TestSupport.useServer(server)
        TestSupport.signIn(user)
        // Attempt storage is looked up by context and base URL; clearing it means attempt() sees
        // only what this test's clicks save.
        ProgressAttempts.prefs(TestSupport.context, RetrofitClient.baseUrl).edit().clear().commit()
        // Both location permissions start granted; the no-location test later denies only the fine
        // one.
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Enables the GPS provider so the last known fix set by freshFix belongs to an enabled
        // source.
        shadowOf(TestSupport.context.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        freshFix()
        compose.setContent {
            Column {
                // Status and technician id share one line, with "unassigned" for null, so a single
                // text wait checks both fields.
                Text("Card: ${shown.status} / ${shown.technicianId ?: "unassigned"}")
                JobProgressControls(shown) { shown = it }
            }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Wraps any value as a JSON 200 reply serialized with the same Gson the test uses to decode
     * request bodies.
     */
    private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    // A precise fix from now, as the phone's GPS would give it.
    private fun freshFix() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.9716; longitude = 77.5946; accuracy = 6f
            // Both the wall clock and the elapsed-realtime stamp are set to now, so the fix's age
            // is near zero by either measure.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(TestSupport.context.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /**
     * Each poll idles the main looper so work posted there, such as callbacks after a network
     * reply, actually runs; the wait gives up after 10,000 ms.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Decodes, in arrival order, the bodies of the recorded requests whose "method path" ends with
     * /progress.
     */
    private fun progress() = calls.filter { it.first.endsWith("/progress") }.map { gson.fromJson(it.second, JobProgressRequest::class.java) }

    /**
     * The saved attempt for this user and job under the key "userId:jobId"; null means nothing is
     * kept.
     */
    private fun attempt() = ProgressAttempts.prefs(TestSupport.context, RetrofitClient.baseUrl).getString("${user.id}:${job.id}", null)

    @Test
    fun acceptThenStartWorkSendsBothUpdatesAndWithdrawsTheTicket() {
        // signIn must have produced a background account, or the non-null assertion fails here.
        val account = BackgroundJobSync.account()!!
        val tickets = TestSupport.context.getSharedPreferences("staff_notification_delivery", Context.MODE_PRIVATE)
        val key = StaffNotifications.scope(account) + ":tickets"
        // Plants one notification ticket for this job under the account's staff scope, so the last
        // assertion can show that starting work removes it.
        tickets.edit().putString(key, """[{"eventId":"ev-1","jobId":"${job.id}"}]""").commit()

        compose.onNodeWithText("Accept job").performClick()
        waitFor("Card: ACCEPTED / ${user.id}")
        // Restamps the fix so the second update also carries a location taken now.
        freshFix()
        compose.onNodeWithText("Start work").performClick()
        waitFor("Card: WORK_STARTED / ${user.id}")

        val sent = progress()
        // Each update names the status it expects to replace, so the pairs read NEW to ACCEPTED,
        // then ACCEPTED to WORK_STARTED.
        assertEquals(listOf("NEW" to "ACCEPTED", "ACCEPTED" to "WORK_STARTED"), sent.map { it.expectedStatus to it.status })
        // Progress replies keep version 3, so the second request still expects 3.
        assertEquals(listOf(3, 3), sent.map { it.expectedAssignmentVersion })
        assertEquals(12.9716, sent[0].location!!.latitude, 1e-9)
        assertFalse(sent[1].location!!.isMock)
        // Two distinct request ids show that each step was a new request and not a resend of the
        // first.
        assertEquals(2, sent.map { it.requestId }.toSet().size)
        // No attempt remains once both sends have succeeded.
        assertNull(attempt())
        assertFalse(tickets.getString(key, "").orEmpty().contains(job.id))
    }

    @Test
    fun failedSendStaysSavedAndRetriesTheSameRequest() {
        progressFails = true
        compose.onNodeWithText("Accept job").performClick()
        // The attempt is saved before it is sent: wait until the failed reply has come back.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(hasText("Retry saved update") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        val kept = gson.fromJson(attempt(), JobProgressRequest::class.java)
        // The kept attempt equals the one body that was sent, request id included.
        assertEquals(progress().single(), kept)
        // A failed send leaves the card on the old job.
        compose.onNodeWithText("Card: NEW / ${user.id}").assertExists()

        progressFails = false
        // Retry succeeds now that progress posts are answered normally.
        compose.onNodeWithText("Retry saved update").performClick()
        waitFor("Card: ACCEPTED / ${user.id}")
        // The retry resends the kept body unchanged, so both recorded progress bodies equal it.
        assertEquals(listOf(kept, kept), progress())
        assertNull(attempt())
    }

    @Test
    fun withoutPreciseLocationNothingIsKeptOrSent() {
        // Coarse permission stays granted, so only precise location is missing.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.onNodeWithText("Accept job").performClick()
        waitFor("Allow precise location, then retry the job update.")
        // Neither a request nor a saved attempt results when precise location is denied.
        assertEquals(emptyList<JobProgressRequest>(), progress())
        assertNull(attempt())
    }

    @Test
    fun rejectingSendsOneRejection() {
        compose.onNodeWithText("Reject job").performClick()
        // The reason box is found as the one node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("Customer site is outside my area")
        compose.onNodeWithText("Confirm rejection").performClick()
        waitFor("Card: NEW / unassigned")

        val rejections = calls.filter { it.first.endsWith("/reject") }
        assertEquals(1, rejections.size)
        assertEquals("POST /api/jobs/${job.id}/reject", rejections.single().first)
        val body = gson.fromJson(rejections.single().second, RejectJobRequest::class.java)
        // The rejection carries the fixture's version 3 as expectedVersion.
        assertEquals(3, body.expectedVersion)
        assertEquals("Customer site is outside my area", body.reason)
        // Rejecting posts to /reject only and never to /progress.
        assertEquals(emptyList<JobProgressRequest>(), progress())
    }
}

/**
 * Shared fixture, visible to other tests in this module, with a fixed id and assignmentVersion 3;
 * status defaults to NEW, and technicianId may be null for an unassigned job.
 */
internal fun testJob(technicianId: String?, status: String = "NEW") = Job(
    id = "3f6f1d2a-8c1b-4a51-9d0e-5b7e2c9a4f10", assignmentVersion = 3, jobNumber = "JB-1042", jobType = "SERVICE",
    serviceCategory = "AC", natureOfWork = "Gas refill", priority = "NORMAL", status = status,
    createdAt = "2025-01-10T04:00:00Z", customerName = "Anita Rao", customerMobile = "9876543210",
    siteAddress = "12 MG Road", latitude = 12.97, longitude = 77.59, technicianId = technicianId,
    technicianName = "Ravi Kumar", technicianEmployeeId = "FT-01", assignmentMethod = "AUTOMATIC",
    assignmentReason = null, siteVisitTechnicianApproved = false, siteVisitApprovedBy = null, siteVisitApprovalReason = null,
)
