/*
 * Drives the user directory and skill screens in Compose against a MockWebServer whose dispatcher
 * plays the backend. Every request is recorded in sent before the token check, so tests can read
 * back the JSON a screen posted. Only requests carrying Bearer token-1 get answers; any other
 * request gets 401. The skill-request routes keep state: a posted proposal fills pendingRequest,
 * which the GET routes then return. The review route clears it and moves two skills into approved.
 * Each test signs a user in, sets the content, waits for texts and then asserts on the recorded
 * bodies.
 */
package com.jalritor.fieldservice.users

import androidx.compose.runtime.key
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.users.SkillControls
import com.jalritor.fieldservice.ui.users.UserDirectoryScreen
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** User management (CEO) and the skill proposal / review round trip. */
@RunWith(RobolectricTestRunner::class)
class UsersAndSkillsTest {
    @get:Rule val compose = createComposeRule()
    private val server = MockWebServer()
    /** "METHOD path" to request body, in arrival order. */
    private val sent = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Read and written by the dispatcher on the server's threads. Null means no request is
     * waiting, and orEmpty then yields an empty requests array.
     */
    @Volatile private var pendingRequest: String? = null
    /**
     * JSON array returned as approved by GET /api/skill-requests/me. It starts empty and becomes
     * AC repair and Wiring once the review route runs.
     */
    @Volatile private var approved = "[]"

    private val ceo = LoginUser("c0000000-0000-4000-8000-000000000001", "C001", "Chitra CEO", "CEO")
    private val lead = LoginUser("c0000000-0000-4000-8000-000000000002", "L001", "Lal Lead", "TEAM_LEAD")
    private val tech = LoginUser("c0000000-0000-4000-8000-000000000003", "T100", "Tara Tech", "FIELD_TECHNICIAN")
    private val skills = """[{"id":"s1","name":"AC repair"},{"id":"s2","name":"Wiring"},{"id":"s3","name":"Plumbing"}]"""

    private fun ok(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                val body = request.body.readUtf8()
                sent += "${request.method} $path" to body
                // The check comes after recording, so unauthorised requests still show up in sent.
                if (request.getHeader("Authorization") != "Bearer token-1") return MockResponse().setResponseCode(401)
                // Routes are matched on the exact "METHOD path" string. Anything else falls
                // through to a 404 with a message body.
                return when ("${request.method} $path") {
                    "GET /api/users" -> ok("""{"status":"OK","users":[{"id":"${tech.id}","employeeId":"T100","fullName":"Tara Tech","role":"FIELD_TECHNICIAN","isActive":true,"employmentStatus":"ACTIVE","skills":["AC repair"]}]}""")
                    "GET /api/capabilities" -> ok("""{"status":"OK","skills":$skills}""")
                    "POST /api/users" -> ok("""{"status":"OK","message":null,"user":{"id":"u-new","employeeId":"E1001","fullName":"Ravi Kumar","role":"FIELD_TECHNICIAN","isActive":true},"setupPath":"/password-setup/abc123"}""")
                    "POST /api/users/${tech.id}/status" -> ok("""{"status":"OK","activeJobsNeedingReview":2}""")
                    "GET /api/skill-requests/me" -> ok("""{"status":"OK","skills":$skills,"approved":$approved,"requests":[${pendingRequest.orEmpty()}]}""")
                    "POST /api/skill-requests" -> {
                        val ids = JSONObject(body).getJSONArray("skillIds")
                        // Echoes the posted skillIds but always names AC repair and Wiring, the
                        // two skills the technician test picks.
                        pendingRequest = """{"id":"r1","employeeName":"Tara Tech","employeeId":"T100","status":"PENDING","skillIds":$ids,"skills":[{"id":"s1","name":"AC repair"},{"id":"s2","name":"Wiring"}],"note":"${JSONObject(body).getString("note")}"}"""
                        ok("""{"status":"OK"}""")
                    }
                    "GET /api/skill-requests" -> ok("""{"status":"OK","requests":[${pendingRequest.orEmpty()}]}""")
                    "POST /api/skill-requests/r1/review" -> {
                        // Clearing the pending request makes both skill-request GET routes return
                        // an empty requests list after a review.
                        pendingRequest = null
                        approved = """[{"id":"s1","name":"AC repair"},{"id":"s2","name":"Wiring"}]"""
                        ok("""{"status":"OK"}""")
                    }
                    else -> MockResponse().setResponseCode(404).setBody("""{"message":"Not found"}""")
                }
            }
        }
        server.start()
        TestSupport.useServer(server)
    }

    @After fun tearDown() {
        // Resets the shared client state so a user signed in here does not carry over into the
        // next test.
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        server.shutdown()
    }

    /**
     * Polls for up to 10 seconds. With substring false, a node's text must equal the given text
     * exactly.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Requiring a set-text action picks the input field itself, not a plain text node that shows
     * the same label.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Parses the most recent body sent for that method and path. last throws if no such request
     * was recorded.
     */
    private fun body(request: String) = JSONObject(sent.last { it.first == request }.second)

    @Test fun ceoAddsAFieldTechnicianAndSeesTheSetupLink() {
        TestSupport.signIn(ceo)
        compose.setContent { UserDirectoryScreen(onBack = {}) }
        waitForText("Tara Tech · T100")
        // Waits until an enabled Add employee node exists before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Add employee") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add employee").performClick()
        field("Full name *").performTextInput("Ravi Kumar")
        compose.onNodeWithText("Field technician").performClick()
        waitForText("Plumbing")
        // The assertion below expects this second toggleable node to send skill s2.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        // Once the form is open, more than one clickable node reads Add employee; the last one
        // submits.
        compose.onAllNodes(hasText("Add employee") and hasClickAction()).onLast().performClick()
        waitForText("Password setup link · E1001")
        waitForText("${server.url("/")}password-setup/abc123")
        val request = body("POST /api/users")
        assertEquals("Ravi Kumar", request.getString("fullName"))
        assertEquals("FIELD_TECHNICIAN", request.getString("role"))
        assertEquals("s2", request.getJSONArray("skillIds").getString(0))
        // Each write carries a non-blank requestId alongside its fields.
        assertTrue(request.getString("requestId").isNotBlank())
    }

    @Test fun deactivatingWithAReasonSendsTheStatusAndShowsTheHandoverCount() {
        TestSupport.signIn(ceo)
        compose.setContent { UserDirectoryScreen(onBack = {}) }
        waitForText("Tara Tech · T100")
        compose.onNodeWithText("Select").performClick()
        compose.onNodeWithText("Manage employee").performClick()
        field("Reason *").performTextInput("Left the company")
        compose.onNodeWithText("Deactivate employee").performClick()
        // The count 2 comes from activeJobsNeedingReview in the status response.
        waitForText("2 accepted job(s) need handover review.")
        val request = body("POST /api/users/${tech.id}/status")
        assertEquals("INACTIVE", request.getString("status"))
        assertEquals("Left the company", request.getString("reason"))
        assertTrue(request.getString("requestId").isNotBlank())
    }

    @Test fun technicianProposesTwoSkillsAndATeamLeadApproves() {
        TestSupport.signIn(tech)
        // key on the current user rebuilds SkillControls with fresh state whenever a recomposition
        // sees a different user, as happens when the lead signs in below.
        compose.setContent { key(RetrofitClient.currentUser) { SkillControls() } }
        compose.onNodeWithText("My skills & confirmation").performClick()
        waitForText("Plumbing")
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        field("Experience / note (optional)").performTextInput("Five years")
        compose.onNodeWithText("Submit skills for confirmation").performClick()
        waitForText("Skill request sent for confirmation.")
        waitForText("Your skill request is awaiting CEO or Team Lead confirmation.")
        val proposal = body("POST /api/skill-requests")
        // Only the set of ids is checked; sorting removes any dependence on the order of the
        // clicks.
        assertEquals(listOf("s1", "s2"), List(2) { proposal.getJSONArray("skillIds").getString(it) }.sorted())
        assertEquals("Five years", proposal.getString("note"))

        // Switches user without resetting content or the dispatcher, so the technician's pending
        // request is still served to the lead.
        TestSupport.signIn(lead)
        compose.onNodeWithText("Confirm employee skills").performClick()
        waitForText("Tara Tech · T100")
        compose.onNodeWithText("Review skills").performClick()
        field("Review reason *").performTextInput("Checked on site")
        compose.onNodeWithText("Approve").performClick()
        waitForText("Skills approved.")
        val review = body("POST /api/skill-requests/r1/review")
        assertEquals("APPROVED", review.getString("decision"))
        assertEquals("Checked on site", review.getString("reason"))
        // After approval the list reloads with no requests, because the review route cleared
        // pendingRequest.
        waitForText("No skill requests awaiting review.")
    }
}
