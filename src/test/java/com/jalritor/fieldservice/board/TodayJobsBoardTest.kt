/*
 * Drives TodayJobsScreen under Robolectric against a MockWebServer whose dispatcher records every
 * request in calls and answers from the replies map. Each test fills replies first, then start()
 * signs a user in and sets the content, so the screen's first request already carries the token
 * and meets the prepared answers. A test may swap a reply midway to change what the next request
 * gets. shown, waitForText and click find text by scrolling the screen's list, and the later
 * assertions read the recorded requests for headers, query parameters and bodies.
 */
package com.jalritor.fieldservice.board

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.AssignJobRequest
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobListResponse
import com.jalritor.fieldservice.network.JobProgressRequest
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.ProgressAttempts
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.todayjobs.TodayJobsScreen
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Today jobs board, run as AppNavigation runs it, against a MockWebServer. */
@RunWith(AndroidJUnit4::class)
class TodayJobsBoardTest {
    @get:Rule val compose = createComposeRule()
    private val server = MockWebServer()
    private val gson = Gson()
    private val tech = LoginUser("u-tech", "FT-01", "Ravi Kumar", "FIELD_TECHNICIAN")
    private val ceo = LoginUser("u-ceo", "CEO-01", "Meera Rao", "CEO")
    /**
     * Written by the dispatcher on the server's thread and read by the test thread, so a
     * copy-on-write list is used, whose iteration does not fail while requests are still arriving.
     */
    private val calls = CopyOnWriteArrayList<RecordedRequest>()
    /** Replies by path (without the query); anything else is a 404. */
    private val replies = mutableMapOf<String, (RecordedRequest) -> MockResponse>()

    /**
     * Builds a job in status NEW that is assigned to tech by default; passing technician = null
     * leaves all three technician fields null, which gives the manager test an unassigned job.
     */
    private fun job(id: String, customer: String, status: String = "NEW", technician: LoginUser? = tech, postponedUntil: String? = null) = Job(
        id = id, jobNumber = "JOB-$id", jobType = "SERVICE", serviceCategory = "AC repair", natureOfWork = "Not cooling",
        priority = "NORMAL", status = status, createdAt = Instant.now().toString(), customerName = customer,
        customerMobile = "9876543210", siteAddress = "12 MG Road", latitude = 12.97, longitude = 77.59,
        technicianId = technician?.id, technicianName = technician?.fullName, technicianEmployeeId = technician?.employeeId,
        assignmentMethod = null, assignmentReason = null, siteVisitTechnicianApproved = false, siteVisitApprovedBy = null,
        siteVisitApprovalReason = null, postponedUntil = postponedUntil,
    )

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                calls += request
                // Each reply is a function of the request, so one path can answer differently by
                // query, as the history search does with its cursor.
                return replies[request.requestUrl!!.encodedPath]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The server is started before useServer asks it for its address; the jobs cache is wiped
        // so a saved copy from another test never shows up here.
        TestSupport.useServer(server)
        TestSupport.context.getSharedPreferences("jobs_cache", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After fun tearDown() {
        // RetrofitClient keeps its sign-in state between tests, so it is cleared here as well as
        // during the next set-up.
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        server.shutdown()
    }

    private fun start(user: LoginUser, onLogout: () -> Unit = {}) {
        // Signing in before setContent means the screen's first jobs request already has the
        // token.
        TestSupport.signIn(user)
        compose.setContent { TodayJobsScreen(onCreateJobClick = {}, onLogoutClick = onLogout) }
    }

    /** Scrolls the screen's list to a node holding [text]; false when the list has none. */
    private fun shown(text: String) = runCatching {
        // performScrollToNode throws when no list item matches, and onNode throws unless exactly
        // one scrollable node exists; runCatching turns both cases into false.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    /**
     * Polls shown for up to 15 seconds and fails the test with a timeout if the text never
     * appears.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) { shown(text) }

    private fun click(text: String) {
        waitForText(text)
        // onNodeWithText matches the whole text by default, while shown matches substrings, so the
        // clicked label must be exact.
        compose.onNodeWithText(text).performClick()
    }

    @Test fun technicianSeesTodaysJobsButNotOnePostponedToTomorrow() {
        // 26 hours ahead always lands on a later calendar day, so the postponed job falls outside
        // today.
        val tomorrow = Instant.now().plus(1, ChronoUnit.DAYS).plus(2, ChronoUnit.HOURS).toString()
        replies["/api/jobs"] = { json(JobListResponse("OK", listOf(job("1", "Asha Traders"), job("2", "Bina Stores", "POSTPONED", postponedUntil = tomorrow)))) }
        start(tech)
        waitForText("Asha Traders")
        assertFalse(shown("Bina Stores"))
        assertEquals("Bearer token-1", calls.first { it.path == "/api/jobs" }.getHeader("Authorization"))
        // "All jobs" lifts the Today filter.
        click("All jobs")
        waitForText("Bina Stores")
    }

    @Test fun savedCopyShowsWhenTheServerIsUnreachable() {
        // The cache entry is keyed by user id, with a ":time" entry holding when it was saved;
        // DISCONNECT_AT_START then makes every jobs request fail.
        TestSupport.context.getSharedPreferences("jobs_cache", Context.MODE_PRIVATE).edit()
            .putString(tech.id, gson.toJson(JobListResponse("OK", listOf(job("3", "Cached Customer")))))
            .putString("${tech.id}:time", Instant.now().toString())
            .commit()
        replies["/api/jobs"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        start(tech)
        waitForText("Could not reach the server")
        assertTrue(shown("Cached Customer"))
        assertTrue(shown("Showing the copy saved on this phone"))
        // Try again reaches the server once it answers, and the saved-copy note goes.
        replies["/api/jobs"] = { json(JobListResponse("OK", listOf(job("4", "Fresh Customer")))) }
        // The reply is replaced before the click, so the retry is the first jobs request that
        // succeeds.
        click("Try again")
        waitForText("Fresh Customer")
        assertFalse(shown("Showing the copy saved on this phone"))
    }

    @Test fun managerAssignsAJobAndTheCardUpdates() {
        val open = job("5", "Chitra Homes", technician = null)
        replies["/api/jobs"] = { json(JobListResponse("OK", listOf(open))) }
        replies["/api/jobs/options"] = { json(mapOf("status" to "OK", "technicians" to emptyList<Any>(), "teamLeads" to emptyList<Any>())) }
        replies["/api/jobs/5/assignment"] = {
            json(mapOf("status" to "OK", "message" to "Assigned to Ravi Kumar", "job" to open.copy(technicianId = tech.id, technicianName = tech.fullName, status = "ASSIGNED", assignmentVersion = 1)))
        }
        start(ceo)
        compose.onNodeWithText("View jobs").performClick()
        waitForText("Chitra Homes")
        assertTrue(shown("Not assigned yet"))
        click("Assign technician")
        compose.onNode(hasText("Reason", substring = true) and hasSetTextAction()).performTextInput("Nearest free technician")
        compose.onNodeWithText("Apply assignment").performClick()
        waitForText("Technician: Ravi Kumar")
        assertTrue(shown("Assigned to Ravi Kumar"))
        // The request body is decoded back into AssignJobRequest to check what the screen sent:
        // automatic mode with the typed reason, and expectedVersion 0, while the reply carries
        // assignmentVersion 1.
        val sent = gson.fromJson(calls.first { it.path == "/api/jobs/5/assignment" }.body.readUtf8(), AssignJobRequest::class.java)
        assertEquals("AUTOMATIC" to "Nearest free technician", sent.mode to sent.reason)
        assertEquals(0, sent.expectedVersion)
    }

    @Test fun historySearchReturnsAPageAndLoadMoreAppendsTheNext() {
        replies["/api/jobs"] = { json(JobListResponse("OK", emptyList())) }
        // A request without a cursor gets the first page and nextCursor "c-2"; any cursor gets the
        // second page and a null nextCursor, which is why Load more is gone at the end.
        replies["/api/jobs/search"] = { request ->
            if (request.requestUrl!!.queryParameter("cursor") == null) json(mapOf("status" to "OK", "jobs" to listOf(job("6", "First Page Co")), "nextCursor" to "c-2"))
            else json(mapOf("status" to "OK", "jobs" to listOf(job("7", "Second Page Co")), "nextCursor" to null))
        }
        start(tech)
        waitForText("No jobs for today")
        click("History")
        compose.onNode(hasText("Search history") and hasSetTextAction()).performTextInput("page")
        compose.onNodeWithText("Search").performClick()
        waitForText("First Page Co")
        click("Load more")
        waitForText("Second Page Co")
        assertTrue(shown("First Page Co"))
        assertTrue(shown("2 results loaded"))
        val searches = calls.filter { it.requestUrl!!.encodedPath == "/api/jobs/search" }
        // Exactly two search requests were made: the first without a cursor, the second with the
        // cursor the first page returned.
        assertEquals(listOf(null, "c-2"), searches.map { it.requestUrl!!.queryParameter("cursor") })
        assertEquals("page", searches.first().requestUrl!!.queryParameter("q"))
        assertFalse(shown("Load more"))
    }

    @Test fun historySearchShowsWhyTheServerRefused() {
        replies["/api/jobs"] = { json(JobListResponse("OK", emptyList())) }
        replies["/api/jobs/search"] = { json(mapOf("status" to "ERROR")) }
        start(tech)
        waitForText("No jobs for today")
        click("History")
        compose.onNodeWithText("Search").performClick()
        waitForText("Unable to search jobs")
    }

    @Test fun savedProgressAttemptIsListedAndClearedOnceTheServerSavedIt() {
        val saved = job("8", "Deepa Clinic", "ACCEPTED")
        // The attempts store is looked up by the configured base URL. The entry key is the user
        // id, a colon and the job id, and the receipt path repeats that job id and the saved
        // request id "req-8".
        val prefs = ProgressAttempts.prefs(TestSupport.context, RetrofitClient.baseUrl)
        prefs.edit().putString("${tech.id}:8", gson.toJson(JobProgressRequest("req-8", "ACCEPTED", 0, "ON_THE_WAY", "Leaving now"))).commit()
        replies["/api/jobs"] = { json(JobListResponse("OK", listOf(saved))) }
        replies["/api/jobs/8/progress/req-8/receipt"] = { json(mapOf("status" to "OK", "saved" to true)) }
        start(tech)
        waitForText("Deepa Clinic")
        click("Saved updates")
        waitForText("Unconfirmed updates (1)")
        assertTrue(shown("JOB-8 · Deepa Clinic"))
        click("Check saved status")
        // Waits until the list heading is gone, then checks that the stored attempt was removed as
        // well.
        compose.waitUntil(15_000) { !shown("Unconfirmed updates") }
        assertFalse(prefs.contains("${tech.id}:8"))
    }

    @Test fun signOutAsksFirstAndOnlyTheConfirmationSignsOut() {
        replies["/api/jobs"] = { json(JobListResponse("OK", emptyList())) }
        // Counts calls to onLogout, so the test can tell a cancelled sign-out from a confirmed
        // one.
        var signedOut = 0
        start(tech) { signedOut++ }
        compose.onNodeWithText("Account").performClick()
        click("Sign out / change account")
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(0, signedOut)
        click("Sign out / change account")
        compose.onNodeWithText("Sign out?").assertExists()
        // The exact-text match picks the confirmation button "Sign out", not the "Sign out /
        // change account" entry that opened the dialog.
        compose.onNodeWithText("Sign out").performClick()
        assertEquals(1, signedOut)
    }
}
