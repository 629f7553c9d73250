/*
 * Launches the app's activities under Robolectric against a MockWebServer that serves a team-lead
 * profile and a list with one unassigned job. setUp resets the keystore stub, points the client at
 * the server and clears the saved session preferences. It also consumes any shared location left
 * in ClientLocationInbox, so each test starts signed out with an empty inbox. Tests start
 * MainActivity directly or start ClientLocationActivity with a share intent, then follow its
 * hand-off.
 */
package com.jalritor.fieldservice.shell

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.jalritor.fieldservice.ClientLocationActivity
import com.jalritor.fieldservice.MainActivity
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.stubs.AndroidKeyStoreStub
import com.jalritor.fieldservice.ui.jobs.ClientLocationInbox
import java.time.Instant
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening the app, a restored sign-in and a client location shared in from another app. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * An empty rule, because ActivityScenario starts the activities and they set their own
     * content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    private val lead = LoginUser("u-lead", "L100", "Lata Lead", "TEAM_LEAD")

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // Routing uses the encoded path alone, so query parameters on a request do not change
            // which canned reply it gets. The job's createdAt is stamped with the current instant
            // at each dispatch, and any other path gets 404 with an empty JSON object.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/api/operations/profile" -> json(
                    """{"status":"OK","profile":{"id":"u-lead","employeeId":"L100","fullName":"Lata Lead","role":"TEAM_LEAD",
                    "availability":"AVAILABLE","dutyEndsAt":null}}""",
                )
                "/api/jobs" -> json(
                    """{"status":"OK","jobs":[{"id":"job-7","jobNumber":"JOB-7","jobType":"SERVICE","serviceCategory":"AC",
                    "natureOfWork":"Repair","priority":"NORMAL","status":"NEW","createdAt":"${Instant.now()}","customerName":"Asha Rao",
                    "customerMobile":"9000000000","siteAddress":"MG Road","latitude":12.97,"longitude":77.59,"technicianId":null,
                    "technicianName":null,"technicianEmployeeId":null,"assignmentMethod":null,"assignmentReason":null,
                    "siteVisitTechnicianApproved":false,"siteVisitApprovedBy":null,"siteVisitApprovalReason":null}]}""",
                )
                else -> MockResponse().setResponseCode(404).setBody("{}")
            }
        }
        server.start()
        // Resets the keystore stub before any session is saved or read in this test.
        AndroidKeyStoreStub.reset()
        TestSupport.useServer(server)
        TestSupport.context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().commit()
        // Clears a location left pending by an earlier test, if any.
        ClientLocationInbox.pending?.id?.let(ClientLocationInbox::consume)
    }

    @After fun tearDown() {
        server.shutdown()
    }

    @Test fun launcherOpensOnSignIn() {
        ActivityScenario.launch(MainActivity::class.java)
        // Without a saved session, launch lands on the sign-in fields.
        compose.onNodeWithText("Employee ID").assertExists()
        compose.onNodeWithText("Password").assertExists()
    }

    @Test fun savedSessionRestoresOntoTheBoard() {
        TestSupport.signIn(lead)
        // Writes the signed-in user and token to storage so a later launch can restore them.
        SessionStore.save(TestSupport.context)
        // A new process: nothing in memory but the saved session.
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        ActivityScenario.launch(MainActivity::class.java)
        // The user is restored by the time launch returns, before any wait.
        assertEquals(lead, RetrofitClient.currentUser)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Lata Lead")).fetchSemanticsNodes().isNotEmpty() }
        // A restored session skips the sign-in screen.
        compose.onNodeWithText("Employee ID").assertDoesNotExist()
        // The board loads the jobs with the restored token.
        compose.onNodeWithText("Jobs").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("JOB-7")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun sharedGeoLocationFromTeamLeadOpensAddJobWithThePin() {
        TestSupport.signIn(lead)
        SessionStore.save(TestSupport.context)
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        // A geo URI opened with ACTION_VIEW carries the pin as latitude and longitude.
        val share = Intent(TestSupport.context, ClientLocationActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("geo:12.9716,77.5946"))
        ActivityScenario.launch<ClientLocationActivity>(share)
        compose.onNodeWithText("Open Add job and select location").performClick()
        // The share screen hands over to MainActivity, which the system would start.
        val next = shadowOf(TestSupport.context as Application).nextStartedActivity
        // The hand-off targets MainActivity.
        assertEquals(MainActivity::class.java.name, next.component?.className)
        ActivityScenario.launch<MainActivity>(next)
        val pin = "https://www.google.com/maps/search/?api=1&query=12.9716,77.5946"
        // Add job shows the pin as a maps search link built from the shared latitude and
        // longitude.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(pin)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun sharedLocationIsNotOfferedToTechnicians() {
        TestSupport.signIn(LoginUser("u-tech", "T100", "Tara Tech", "FIELD_TECHNICIAN"))
        // A technician shares the same coordinates as plain text through ACTION_SEND, and no
        // session is saved.
        val share = Intent(TestSupport.context, ClientLocationActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "geo:12.9716,77.5946")
        ActivityScenario.launch<ClientLocationActivity>(share)
        compose.onNodeWithText("Open Add job and select location").assertDoesNotExist()
        compose.onNodeWithText("Open workspace").performClick()
        // Leaving through the workspace button leaves nothing pending for Add job.
        assertNull(ClientLocationInbox.pending)
    }
}
