/*
 * Drives MainActivity's sign-in screen under Robolectric against a MockWebServer that imitates the
 * login, profile and jobs endpoints. setUp installs the dispatcher, resets the key store stub,
 * points the app at the server and wipes the saved preferences, so each test starts signed out.
 * tearDown clears RetrofitClient's in-memory login and flushes the main looper. Each test types
 * credentials through signIn and polls the screen with waitForText. It then checks
 * BackgroundJobSync.account, SessionStore and the saved preferences. profileCode lets a test make
 * the profile check fail after a successful login.
 */
package com.jalritor.fieldservice.login

import android.content.Context
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.jalritor.fieldservice.BackgroundJobSync
import com.jalritor.fieldservice.MainActivity
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.stubs.AndroidKeyStoreStub
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Sign-in through MainActivity against a server that answers the login contract (§1.3.1). */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    /**
     * Any value other than 200 makes the profile endpoint answer with that code and an empty
     * object.
     */
    private var profileCode = 200

    // employeeId -> (user id, full name, role); the password is "right-password" for everyone.
    private val users = mapOf(
        "T100" to Triple("11111111-1111-4111-8111-111111111111", "Tara Tech", "FIELD_TECHNICIAN"),
        "M200" to Triple("22222222-2222-4222-8222-222222222222", "Mona Calls", "MARKETING_TELECALLER"),
    )

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body)

    /**
     * getValue throws for an unknown employee ID, so callers pass only IDs already found in users.
     */
    private fun userJson(employeeId: String) = users.getValue(employeeId)
        .let { (id, name, role) -> """{"id":"$id","employeeId":"$employeeId","fullName":"$name","role":"$role"}""" }

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // Login hands out "token-" plus the employee ID, so "Bearer token-T100" yields
                // T100; a missing header yields null.
                val employeeId = request.getHeader("Authorization")?.removePrefix("Bearer token-")
                return when {
                    path == "/api/auth/login" -> {
                        val body = request.body.readUtf8()
                        // Matching is by substring on the raw JSON, so a body serialized with
                        // spaces around the colons would not match. An unknown ID or any other
                        // password gets 401.
                        val id = users.keys.firstOrNull { body.contains("\"employeeId\":\"$it\"") }
                        if (id == null || !body.contains("\"password\":\"right-password\"")) {
                            json(401, """{"message":"Employee ID or password is incorrect."}""")
                        } else {
                            json(200, """{"status":"OK","token":"token-$id","message":null,"user":${userJson(id)}}""")
                        }
                    }
                    // Every route after login needs a token that names a known user; null is not
                    // in users, so a request without the header also gets 401.
                    employeeId !in users -> json(401, """{"message":"Please log in again."}""")
                    path == "/api/operations/profile" && profileCode != 200 -> json(profileCode, "{}")
                    // dropLast(1) strips the user object's closing brace. Mobile, availability and
                    // the other fields below therefore land inside profile, closed by the first of
                    // the two final braces.
                    path == "/api/operations/profile" -> json(200, userJson(employeeId!!).dropLast(1).let {
                        """{"status":"OK","profile":$it,"mobile":"9000000000","email":null,"availability":"AVAILABLE","dutyStartedAt":null,"dutyEndsAt":null,"locationUpdatedAt":null,"skills":[],"activeAssignments":0}}"""
                    })
                    // The jobs board is always empty in these tests.
                    path == "/api/jobs" -> json(200, """{"status":"OK","jobs":[]}""")
                    else -> json(404, """{"message":"Not found"}""")
                }
            }
        }
        server.start()
        AndroidKeyStoreStub.reset()
        TestSupport.useServer(server)
        // commit writes synchronously, unlike apply, so no saved session or draft from an earlier
        // test is left when the activity starts.
        listOf("session", "job_drafts").forEach {
            TestSupport.context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    @After fun tearDown() {
        // The login held on RetrofitClient outlives each test instance, so it is cleared here
        // before the looper flush below.
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        // Lets Compose's global snapshot manager take in these writes now: left pending past the
        // test, they would stop later tests' compositions from ever going idle.
        ShadowLooper.idleMainLooper()
        server.shutdown()
    }

    private fun signIn(employeeId: String, password: String = "right-password") {
        // Each field is found by its label plus an editable action, which tells it apart from any
        // other node showing the same words.
        compose.onNode(hasText("Employee ID") and hasSetTextAction()).performTextInput(employeeId)
        compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    // The login form is a lazy list: a message below the fold is composed only once scrolled to.
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        // performScrollToNode throws while no scrollable node exists or the text is not yet found;
        // runCatching swallows that, so the poll simply retries until the 10-second timeout.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun technicianSignsInToTheJobsBoard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("T100")
            // The board (its Duty and Updates tabs) replaces the login form; the account screen is
            // only for roles without field access.
            waitForText("Duty")
            waitForText("Updates")
            // The role comes from the login reply built for T100.
            assertEquals("FIELD_TECHNICIAN", BackgroundJobSync.account()?.user?.role)
            assertEquals(0, compose.onAllNodes(hasText("Employee ID")).fetchSemanticsNodes().size)
            assertEquals(0, compose.onAllNodes(hasText("MMES account")).fetchSemanticsNodes().size)
        }
    }

    @Test fun telecallerSignsInToTheAccountScreenAndTheLoginSurvivesANewActivity() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("M200")
            waitForText("MMES account")
            waitForText("M200 · Marketing telecaller")
        }
        // The saved login is encrypted: neither the token nor the name is stored in plain text.
        val saved = TestSupport.context.getSharedPreferences("session", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(saved.contains("token-M200") || saved.contains("Mona"))
        // A new process keeps only what was saved on the phone.
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        // Resetting the base URL to the default means the next launch reaches the mock server only
        // if the saved login carries its address.
        RetrofitClient.configure(RetrofitClient.DEFAULT_SERVER)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("MMES account")
            waitForText("Mona Calls")
            // The restored base URL shows the server address was saved together with the login.
            assertEquals(server.url("/").toString(), RetrofitClient.baseUrl)
        }
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("M200", "wrong-password")
            // The text is the 401 body's message, shown unchanged, and no account is kept
            // afterwards.
            waitForText("Employee ID or password is incorrect.")
            assertEquals(null, BackgroundJobSync.account())
        }
    }

    @Test fun rejectedProfileCheckSignsOutAndShowsTheExpiredMessage() {
        // Login itself succeeds; only the profile request that follows gets 403.
        profileCode = 403
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("M200")
            waitForText("Your login expired", substring = true)
            assertEquals(null, BackgroundJobSync.account())
            assertTrue(SessionStore.reauthenticationRequired)
            // Signing out this way also leaves the saved session preferences empty.
            assertEquals(0, TestSupport.context.getSharedPreferences("session", Context.MODE_PRIVATE).all.size)
        }
    }
}
