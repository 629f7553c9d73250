/*
 * Exercises the duty panels (profile availability, team overtime, attendance corrections and
 * urgent priority offers) against DutyTestServer. Each test registers JSON replies in api.routes
 * keyed by "METHOD path", signs in, sets content, then waits for text while running the main
 * looper where replies are applied. Route handlers receive the recorded call, so a POST handler
 * can change state that a later GET returns. The requests the screens sent are read back through
 * api.posted, which yields the recorded call for a path or null.
 */
package com.jalritor.fieldservice.duty

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.ui.todayjobs.AttendanceCorrectionReviews
import com.jalritor.fieldservice.ui.todayjobs.PersonalAttendancePanel
import com.jalritor.fieldservice.ui.todayjobs.PriorityServiceOffers
import com.jalritor.fieldservice.ui.todayjobs.ProfileControls
import com.jalritor.fieldservice.ui.todayjobs.TeamControls
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Profile availability, overtime approval, attendance corrections and urgent offers. */
@RunWith(RobolectricTestRunner::class)
class DutyPanelsTest {
    @get:Rule val compose = createComposeRule()
    private val api = DutyTestServer()
    private val technician = LoginUser("tech-1", "T100", "Tara Tech", "FIELD_TECHNICIAN")

    @Before fun setUp() = api.start()

    @After fun tearDown() = api.shutdown()

    /**
     * With substring false the whole node text must equal the given text.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        // Runs what the main looper holds, where replies are applied.
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test fun technicianSetsBusy() {
        // Shared by both routes: the availability POST stores the chosen value and the next
        // profile GET reports it.
        var availability = "AVAILABLE"
        api.routes["GET /api/operations/profile"] = {
            """{"status":"OK","profile":{"id":"tech-1","employeeId":"T100","fullName":"Tara Tech","role":"FIELD_TECHNICIAN","mobile":null,"email":null,
               "availability":"$availability","dutyStartedAt":null,"dutyEndsAt":null,"locationUpdatedAt":null,"skills":[],"activeAssignments":0}}"""
        }
        api.routes["POST /api/operations/availability"] = {
            availability = JSONObject(it.body).getString("availability")
            """{"status":"OK","message":"Availability updated."}"""
        }
        TestSupport.signIn(technician)
        compose.setContent { ProfileControls() }
        waitForText("Availability: Available")
        compose.onNodeWithText("Busy").performClick()
        waitForText("Availability: Busy")
        // The button labelled Busy sends the value BUSY.
        assertEquals("BUSY", JSONObject(api.posted("/api/operations/availability")!!.body).getString("availability"))
    }

    @Test fun managerApprovesTwoHourExtension() {
        // The team holds one member, so the extension dialog targets tech-1.
        api.routes["GET /api/operations/team"] = {
            """{"status":"OK","team":[{"id":"tech-1","fullName":"Tara Tech","employeeId":"T100","availability":"AVAILABLE","dutyEndsAt":null,"locationUpdatedAt":null}]}"""
        }
        api.routes["POST /api/operations/shift-extensions"] = { """{"status":"OK","message":"Shift extension approved for Tara Tech."}""" }
        TestSupport.signIn(LoginUser("ceo-1", "C001", "Chandra CEO", "CEO"))
        compose.setContent { TeamControls() }
        compose.onNodeWithText("Team availability & overtime").performClick()
        waitForText("Approve shift extension")
        compose.onNodeWithText("Approve shift extension").performClick()
        field("Reason *").performTextInput("Site work runs late")
        compose.onNodeWithText("Approve").performClick()
        waitForText("Shift extension approved for Tara Tech.")
        val body = JSONObject(api.posted("/api/operations/shift-extensions")!!.body)
        assertEquals("tech-1", body.getString("technicianId"))
        assertEquals("Site work runs late", body.getString("reason"))
        // 7,200 seconds is the two-hour extension between startsAt and endsAt.
        assertEquals(7_200L, Instant.parse(body.getString("endsAt")).epochSecond - Instant.parse(body.getString("startsAt")).epochSecond)
    }

    @Test fun correctionRequestSendsTheIstStartAsAnInstantAndAManagerApprovesIt() {
        // Yesterday in India Standard Time, so the date is a past day whatever zone the machine
        // uses.
        val date = LocalDate.now(ZoneId.of("Asia/Kolkata")).minusDays(1).toString()
        val corrections = mutableListOf<String>()
        api.routes["GET /api/operations/attendance/my-history"] = {
            """{"status":"OK","employeeId":"T100","employeeName":"Tara Tech","month":"${YearMonth.now()}","currentMonth":"${YearMonth.now()}",
               "today":"${LocalDate.now()}","generatedAt":"${Instant.now()}","attendance":[],"corrections":[]}"""
        }
        // Records a PENDING entry built from the posted fields, so the manager's pending list
        // shows it later.
        api.routes["POST /api/operations/attendance/corrections"] = { call ->
            val sent = JSONObject(call.body)
            corrections += """{"id":"corr-1","workDate":"${sent.getString("workDate")}","requestedStartedAt":"${sent.getString("requestedStartedAt")}",
               "reason":"${sent.getString("reason")}","status":"PENDING","employeeId":"T100","employeeName":"Tara Tech","createdAt":"${Instant.now()}"}"""
            """{"status":"OK","message":"Correction sent for review.","id":"corr-1","replayed":false}"""
        }
        // Lists whatever corrections holds; the review route empties it, so the next load shows
        // none.
        api.routes["GET /api/operations/attendance/corrections/pending"] = { """{"status":"OK","requests":[${corrections.joinToString()}],"limit":200}""" }
        api.routes["POST /api/operations/attendance/corrections/corr-1/review"] = {
            corrections.clear()
            """{"status":"OK","message":"Correction approved.","id":"corr-1","replayed":false}"""
        }
        TestSupport.signIn(technician)
        // Held in Compose state, so flipping it swaps the panel to the manager's review list
        // without calling setContent again.
        var manager by mutableStateOf(false)
        compose.setContent { if (manager) AttendanceCorrectionReviews() else PersonalAttendancePanel() }
        waitForText("Tara Tech · T100")
        compose.onNodeWithText("Request attendance correction").performClick()
        field("Work date (YYYY-MM-DD)").performTextInput(date)
        field("Work started (HH:mm, 24-hour IST)").performTextInput("09:30")
        field("Reason (at least 10 characters)").performTextInput("Phone was off at the site")
        compose.onNodeWithText("Send request").performClick()
        // Waits on the server record rather than on screen text, since the body is checked next.
        compose.waitUntil(5_000) { api.posted("/api/operations/attendance/corrections") != null }
        val sent = JSONObject(api.posted("/api/operations/attendance/corrections")!!.body)
        assertEquals(date, sent.getString("workDate"))
        // IST is UTC+5:30, so 09:30 entered becomes 04:00Z on the same date.
        assertEquals(LocalDate.parse(date).atTime(4, 0).atZone(ZoneId.of("UTC")).toInstant().toString(), sent.getString("requestedStartedAt"))
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, sent.getString("requestId").length)

        // Signs in again with a distinct token; the review's Authorization header later shows this
        // token was used.
        TestSupport.signIn(LoginUser("ceo-1", "C001", "Chandra CEO", "CEO"), "token-ceo")
        // Waits for the request form to close before switching to the manager view.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Send request").fetchSemanticsNodes().isEmpty() }
        manager = true
        waitForText("Review attendance request")
        compose.onNodeWithText("Review attendance request").performClick()
        field("Review reason (at least 3 characters)").performTextInput("Checked with the team lead")
        compose.onNodeWithText("Approve").performClick()
        waitForText("Correction approved.")
        val review = api.posted("/api/operations/attendance/corrections/corr-1/review")!!
        assertEquals("Bearer token-ceo", review.auth)
        assertEquals("APPROVED", JSONObject(review.body).getString("decision"))
        // With the list emptied by the review, the reload shows the empty state.
        waitForText("No correction requests are waiting.")
    }

    @Test fun offeredPriorityServiceIsAcceptedAndItsJobOpens() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // Grants location permission and plants a current GPS fix with 10 m accuracy, so accepting
        // can attach a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.97; longitude = 77.59; accuracy = 10f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Thirty minutes ahead, so the offer is still live and its accept button enabled.
        val expires = Instant.now().plusSeconds(1_800)
        api.routes["GET /api/operations/priority-services"] = {
            """{"status":"OK","requests":[{"id":"offer-1","status":"OFFERED","reason":"Urgent leak",
               "job_draft":{"customerName":"Asha Rao","serviceCategory":"Plumbing","natureOfWork":"Pipe burst","siteAddress":"MG Road","priority":"URGENT"},
               "current_job_id":"job-7","current_job_number":"J-7","current_job_status":"PENDING","approval_reason":"Nearest technician","expires_at":"$expires"}]}"""
        }
        api.routes["POST /api/operations/priority-services/offer-1/accept"] = {
            """{"status":"OK","request":null,"job":{"id":"job-9","jobNumber":"J-9","status":"ACCEPTED","customerName":"Asha Rao"}}"""
        }
        TestSupport.signIn(technician)
        var opened: Job? = null
        compose.setContent { PriorityServiceOffers(onOpenJob = { opened = it }) }
        waitForText("Asha Rao · MG Road")
        compose.onNodeWithText("Accept urgent service").assertIsEnabled().performClick()
        // onOpenJob receives the job from the accept reply (J-9), not the offer's current job
        // (J-7).
        compose.waitUntil(10_000) { opened != null }
        assertEquals("J-9", opened!!.jobNumber)
        val accept = JSONObject(api.posted("/api/operations/priority-services/offer-1/accept")!!.body)
        // The accept body carries the planted fix's latitude.
        assertEquals(12.97, accept.getJSONObject("location").getDouble("latitude"), 0.0)
        assertEquals(36, accept.getString("requestId").length)
    }
}
