/*
 * Follows a location shared as a geo: view intent from ClientLocationActivity into MainActivity's
 * create-job screen. The empty compose rule attaches to whichever activity ActivityScenario
 * launches, so one test drives the two activities in turn, closing the first before launching the
 * second. setUp points the app at a mock server, signs in a manager and consumes any pending inbox
 * entry, so the only pending location is the one this test shares. The check ends with
 * ClientLocationInbox empty once the reviewed pin is applied.
 */
package com.jalritor.fieldservice.createjob

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalritor.fieldservice.ClientLocationActivity
import com.jalritor.fieldservice.MainActivity
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.ui.jobs.ClientLocationInbox
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A client location shared to the app (a `geo:` view intent) reaching the create-job screen. */
@RunWith(AndroidJUnit4::class)
class SharedLocationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        TestSupport.useServer(server)
        TestSupport.signIn(LoginUser("u-ceo", "E001", "Asha Rao", "CEO"))
        ClientLocationInbox.pending?.id?.let(ClientLocationInbox::consume)
    }

    @After fun tearDown() = server.shutdown()

    private fun value(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
        .fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Runs what the main looper holds (snapshot apply notices), which waitUntil alone may leave waiting.
        ShadowLooper.idleMainLooper()
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pendingSharedGeoLocationOpensScreenFillsLinkAndAppliesReviewedPin() {
        // The geo: uri carries 12.9716,77.5946; setClassName targets the share activity directly
        // instead of resolving through intent filters.
        val share = Intent(Intent.ACTION_VIEW, Uri.parse("geo:12.9716,77.5946"))
            .setClassName(TestSupport.context, ClientLocationActivity::class.java.name)
        // use closes the scenario after the tap, so the second launch starts from a fresh
        // activity.
        ActivityScenario.launch<ClientLocationActivity>(share).use {
            compose.onNodeWithText("Open Add job and select location").performClick()
        }
        // The expected link keeps the geo coordinates in their order, latitude first.
        val link = "https://www.google.com/maps/search/?api=1&query=12.9716,77.5946"
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Shared location link")
            assertEquals(link, value("Shared location link"))

            compose.onNodeWithText("Review shared pin").performClick()
            waitFor("Use this pin")
            // The page has loaded: the picker centres it on the shared point.
            val map = mapView()
            // Robolectric does not load the page, so page-finished is signalled by hand; the
            // picker answers by centring the map through setSitePin.
            shadowOf(map).webViewClient.onPageFinished(map, "https://appassets.androidplatform.net/site-pin.html")
            // lastEvaluatedJavascript holds only the latest script, so this checks the call made
            // on page finish.
            assertEquals("setSitePin(12.9716,77.5946)", shadowOf(map).lastEvaluatedJavascript)
            // The page then reports the same point at zoom 18, as the map would when settled.
            compose.pageReports(12.9716, 77.5946, 18)
            compose.onNodeWithText("Use this pin").performClick()
            compose.waitForIdle()

            assertEquals(link, value("Google Maps link (optional)"))
            // Applying the pin consumed the inbox entry.
            assertNull(ClientLocationInbox.pending)
            // The pin label uses six decimals, so 12.9716 shows as 12.971600.
            compose.onNodeWithText("Client site pin: 12.971600, 77.594600").assertExists()
        }
    }
}
