/*
 * Covers a duty from start to end: DutyControls starts DutyLocationService with the duty end time,
 * and the test builds that service from the captured intent, feeds it simulated GPS fixes and
 * checks which are uploaded. It also checks the end time kept in the duty_fix preferences, and
 * that ending duty or a 409 reply stops the service. setUp registers the replies, signs in, clears
 * duty_fix and grants location and notification permissions before any content is set. The
 * service's work lands on the main looper, so await runs that looper itself instead of relying on
 * Compose idling alone.
 */
package com.jalritor.fieldservice.duty

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalritor.fieldservice.DutyLocationService
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.ui.todayjobs.DutyControls
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start duty, share location through DutyLocationService, end duty. */
@RunWith(RobolectricTestRunner::class)
class DutySharingTest {
    @get:Rule val compose = createComposeRule()
    private val api = DutyTestServer()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the system service again.
     */
    private val locations get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Nine hours ahead, truncated to whole seconds, so the exact string can be compared with the
     * intent extra; movedEnd is an hour later and comes back from every location upload.
     */
    private val dutyEnd = Instant.now().plus(9, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString()
    private val movedEnd = Instant.now().plus(10, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString()

    @Before fun setUp() {
        api.routes["POST /api/duty/start"] = { """{"status":"OK","message":"Duty started.","dutyStartedAt":"${Instant.now()}","dutyEndsAt":"$dutyEnd"}""" }
        api.routes["POST /api/technicians/location"] = { """{"status":"OK","message":"Location recorded.","recordedAt":null,"dutyEndsAt":"$movedEnd"}""" }
        api.routes["GET /api/jobs"] = { """{"status":"OK","jobs":[]}""" }
        api.routes["POST /api/duty/end"] = { """{"status":"OK","message":"Duty ended.","dutyStartedAt":null,"dutyEndsAt":null}""" }
        api.start()
        TestSupport.signIn(LoginUser("tech-1", "T100", "Tara Tech", "FIELD_TECHNICIAN"))
        // Clears any end time saved earlier, so the stored value checked later comes from this
        // test.
        app.getSharedPreferences("duty_fix", Context.MODE_PRIVATE).edit().clear().commit()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After fun tearDown() = api.shutdown()

    /**
     * A GPS fix at one fixed point, backdated by ageMs on both the wall clock and elapsed
     * realtime; ageMs 120_000 makes it two minutes old on both.
     */
    private fun fix(ageMs: Long = 0L, accuracy: Float = 8f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 12.9716
        longitude = 77.5946
        this.accuracy = accuracy
        time = System.currentTimeMillis() - ageMs
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L
    }

    /** Runs the main looper while replies arrive: the service's work is posted there, not to Compose. */
    private fun await(condition: () -> Boolean) {
        // Polls every 20 ms for up to 5 seconds; check throws IllegalStateException once the
        // deadline passes.
        val until = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "Condition not met in 5 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Lets Compose catch up with what the looper ran before the caller asserts.
        compose.waitForIdle()
    }

    @Test fun startDutySharesFixesUntilEndDutyStopsTheService() {
        compose.setContent { DutyControls() }
        compose.onNodeWithText("Start duty").performClick()
        // Robolectric records started services without creating them, so the test waits for the
        // intent and builds the service itself.
        compose.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(DutyLocationService::class.java.name, intent.component?.className)
        assertEquals(dutyEnd, intent.getStringExtra("duty_end"))

        // create then startCommand(flags 0, startId 1) run the service lifecycle as the system
        // would.
        val service = Robolectric.buildService(DutyLocationService::class.java, intent).create().startCommand(0, 1)
        compose.onNodeWithText("Location sharing: ON").assertExists()

        // A stale fix and an inaccurate one are dropped; the fresh one is posted. The shadow
        // delivers fixes at most once per requested interval, hence the clock step.
        shadowOf(locations).simulateLocation(fix(ageMs = 120_000L))
        shadowOf(locations).simulateLocation(fix(accuracy = 50_000f))
        // Advances the looper clock 31 seconds, so the shadow will deliver the next fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        val fresh = fix()
        shadowOf(locations).simulateLocation(fresh)
        await { compose.onAllNodesWithText("Last successful upload: None", substring = true).fetchSemanticsNodes().isEmpty() }
        val posts = api.calls.filter { it.path == "/api/technicians/location" }
        // Exactly one upload: the stale and the inaccurate fixes were not posted.
        assertEquals(1, posts.size)
        val body = JSONObject(posts.single().body)
        assertEquals(12.9716, body.getDouble("latitude"), 0.0)
        // recordedAt is the fix's own time, not the time of sending.
        assertEquals(Instant.ofEpochMilli(fresh.time).toString(), body.getString("recordedAt"))
        assertFalse(body.getBoolean("isMock"))
        assertEquals("Bearer token-1", posts.single().auth)
        // The end of duty moved by the server's reply is kept for a restart.
        val saved = app.getSharedPreferences("duty_fix", Context.MODE_PRIVATE)
        assertEquals(movedEnd, saved.getString("duty_end", null))

        compose.onNodeWithText("End duty").performClick()
        // The second, capitalised "End Duty" is a confirm button; runCatching turns its absence or
        // disabled state into a retry.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("End Duty").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("End Duty").performClick()
        compose.waitUntil(5_000) { api.posted("/api/duty/end") != null }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Duty ended. Automatic location sharing is off.").fetchSemanticsNodes().isNotEmpty() }
        // The screen asked for the service to stop; destroy is called by hand because the shadow
        // only records the stop.
        assertEquals(DutyLocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        compose.onNodeWithText("Location sharing: OFF").assertExists()
        // Ending duty removes the saved end time.
        assertNull(saved.getString("duty_end", null))
    }

    @Test fun serviceStopsWhenTheServerSaysDutyIsNotActive() {
        // The 409 and its message make the location upload fail as "duty not active".
        api.codes["POST /api/technicians/location"] = 409
        api.routes["POST /api/technicians/location"] = { """{"message":"Duty is not active. Start duty to share your location."}""" }
        compose.setContent { DutyControls() }
        val intent = Intent(app, DutyLocationService::class.java).putExtra("duty_end", dutyEnd)
        val service = Robolectric.buildService(DutyLocationService::class.java, intent).create().startCommand(0, 1)
        shadowOf(locations).simulateLocation(fix())
        // isStoppedBySelf means the service called stopSelf on its own after the refusal.
        await { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        compose.onNodeWithText("Duty is not active. Start duty to share your location.").assertExists()
        compose.onNodeWithText("Location sharing: OFF").assertExists()
    }
}
