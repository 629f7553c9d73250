/*
 * Drives the create-job Compose screen under Robolectric against a MockWebServer, and checks what
 * the screen posts to the job-create endpoint and what it keeps on the phone. Each test calls
 * show() to mount the screen, fills fields by their labels, and reads outcomes from two places:
 * the JSON bodies the dispatcher records in creates, and the onJobCreated count in created. setUp
 * must run before show(), because it points the app at the mock server, signs in the manager and
 * clears pending client locations, drafts and stored create attempts so no state carries between
 * tests. Replies queued in createReplies are served in order to POST /api/jobs, and the success
 * body is used once the queue is empty.
 */
package com.jalritor.fieldservice.createjob

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.JobDrafts
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.ManagerAttempts
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.jobs.ClientLocationInbox
import com.jalritor.fieldservice.ui.jobs.CreateJobScreen
import com.jalritor.fieldservice.ui.jobs.SiteAddressMatch
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The map page's WebView inside the pin picker dialog, found among the app's windows. */
internal fun mapView(): WebView {
    // Depth-first search that returns the view itself when it is a WebView, otherwise the first
    // WebView among a ViewGroup's children in index order; any other leaf yields null.
    fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
    }
    val windows = WindowManagerGlobal.getInstance()
    // Scans every root registered with the global window manager, so the WebView is found inside a
    // dialog's own window and not just the activity's; firstNotNullOf throws
    // NoSuchElementException if no root holds one.
    return windows.viewRootNames.firstNotNullOf { find(windows.getRootView(it)) }
}

/** What site-pin.html reports through SitePin.changed when the map settles on a point. */
internal fun ComposeTestRule.pageReports(lat: Double, lon: Double, zoom: Int) {
    // Robolectric's shadow keeps the objects passed to addJavascriptInterface, so the test can
    // fetch the one named SitePin and call it as the page's script would.
    val bridge = shadowOf(mapView()).getJavascriptInterface("SitePin")
    // Reflection is used because the bridge's type is not visible here; the parameter types must
    // match changed(Double, Double, Int, Boolean) exactly or getMethod throws
    // NoSuchMethodException.
    bridge.javaClass.getMethod("changed", Double::class.java, Double::class.java, Int::class.java, Boolean::class.java)
        .apply { isAccessible = true }.invoke(bridge, lat, lon, zoom, true)
    // Whatever the bridge posts lands on the main looper; running it first and then waiting for
    // Compose lets the screen show the reported point before the caller's next step.
    ShadowLooper.idleMainLooper()
    waitForIdle()
}

/** The phone's contacts provider, answering one picked phone row. */
class FakeContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the uri, selection and args and always answers the same single row; the row holds
     * two values, so it fits only a two-column projection.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection ?: arrayOf("display_name", "data1")).apply { addRow(arrayOf("Ravi Kumar", "098765 43210")) }
    /**
     * The remaining operations return null or 0 and store nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class CreateJobScreenTest {
    /**
     * A ComponentActivity host lets the contact test reach compose.activity, whose shadow records
     * the pick intent and accepts the result.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = MockWebServer()
    /**
     * Every parsed POST /api/jobs body in arrival order; copy-on-write because the dispatcher
     * appends on the server's thread while the test thread reads.
     */
    private val creates = CopyOnWriteArrayList<JsonObject>()
    /**
     * One-shot replies taken from the front, one per create request; the dispatcher takes them
     * under a lock on the deque.
     */
    private val createReplies = ArrayDeque<MockResponse>()
    /**
     * Counts onJobCreated calls; waitForCreated waits for exactly one.
     */
    private var created = 0
    /**
     * The signed-in user; its id starts the attempt keys ("u-ceo:CREATE:") and the draft key
     * ("u-ceo:create") that the tests read.
     */
    private val manager = LoginUser("u-ceo", "E001", "Asha Rao", "CEO")

    private fun ok(json: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(json)
    /**
     * Default success reply; its coordinates equal the pin reported in the first test.
     */
    private val job = """{"status":"OK","message":"Job created","job":{"id":"j1","jobNumber":"J-1","jobType":"SERVICE",
        "serviceCategory":"Electrical","natureOfWork":"Fan","priority":"NORMAL","status":"NEW","createdAt":"2025-01-01T00:00:00Z",
        "customerName":"Meena","customerMobile":"9876543210","siteAddress":"MG Road","latitude":12.9716,"longitude":77.5946,
        "siteVisitTechnicianApproved":false}}"""

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // Supplies the category list that fillCustomerAndCategory waits for in the
                // dropdown.
                request.path == "/api/jobs/options" -> ok("""{"status":"OK","categories":["Plumbing","Electrical"],"technicians":[],"teamLeads":[]}""")
                request.method == "POST" && request.path == "/api/jobs" -> {
                    // The body is recorded before any reply is returned, so by the time the client
                    // sees a reply its request is already in creates.
                    creates += JsonParser.parseString(request.body.readUtf8()).asJsonObject
                    // Example: with one 503 queued, the first create gets 503 and the retry finds
                    // the deque empty and gets the job reply.
                    synchronized(createReplies) { createReplies.removeFirstOrNull() } ?: ok(job)
                }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        TestSupport.useServer(server)
        TestSupport.signIn(manager)
        // Consumes any client location left pending, because show passes the matching pending
        // entry straight into the screen.
        ClientLocationInbox.pending?.id?.let(ClientLocationInbox::consume)
        // commit is synchronous, so the clearing has finished before the test begins.
        JobDrafts.prefs(TestSupport.context).edit().clear().commit()
        ManagerAttempts.prefs(TestSupport.context).edit().clear().commit()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * The default lookup finds no address matches; tests that type a site address pass their own.
     */
    private fun show(lookup: suspend (android.content.Context, String) -> List<SiteAddressMatch> = { _, _ -> emptyList() }) =
        compose.setContent {
            CreateJobScreen(
                onNavigateBack = {},
                onJobCreated = { created++ },
                pendingClientLocation = ClientLocationInbox.matching(manager.id, RetrofitClient.baseUrl, manager.role),
                onClientLocationApplied = ClientLocationInbox::consume,
                lookupAddress = lookup,
            )
        }

    /**
     * Picks an editable node whose text includes the label.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Reads the field's current content from EditableText, not its label.
     */
    private fun value(label: String) = field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /**
     * Scrolls first where it can; runCatching swallows the failure for nodes that have no
     * scrollable parent.
     */
    private fun click(text: String) = compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * waitUntil throws after 5 seconds if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        // Runs what the main looper holds (snapshot apply notices), which waitUntil alone may leave waiting.
        ShadowLooper.idleMainLooper()
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    // The reply is applied on the main looper, so the wait runs it.
    private fun waitForCreated() = compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); created == 1 }

    /**
     * Leaves every starred field filled and a category chosen; it waits for "Electrical" because
     * the dropdown lists what the options reply returned.
     */
    private fun fillCustomerAndCategory() {
        field("Customer name *").performTextInput("Meena")
        field("Customer mobile *").performTextInput("9876543210")
        field("Work description *").performScrollTo().performTextInput("Ceiling fan not working")
        click("Choose a category")
        waitFor("Electrical")
        compose.onNodeWithText("Electrical").performClick()
    }

    /**
     * Stored create attempts for this user: one should remain after a send that may be retried,
     * none after success or a definite refusal.
     */
    private fun attempts() = ManagerAttempts.prefs(TestSupport.context).all.keys.filter { it.startsWith("u-ceo:CREATE:") }

    @Test
    fun createSendsOneRequestWithCategoryAndPinThenGoesToBoard() {
        show()
        fillCustomerAndCategory()
        click("Choose client site on map")
        compose.waitForIdle()
        // Stands in for the map settling on the pin at zoom 17 before "Use this pin" is pressed.
        compose.pageReports(12.9716, 77.5946, 17)
        click("Use this pin")
        click("Create job")
        waitForCreated()

        // Exactly one request, so a single tap on Create job sends a single create.
        assertEquals(1, creates.size)
        val sent = creates.single()
        assertEquals("Electrical", sent["serviceCategory"].asString)
        assertEquals(12.9716, sent["latitude"].asDouble, 0.0)
        assertEquals(77.5946, sent["longitude"].asDouble, 0.0)
        assertEquals("Meena", sent["customerName"].asString)
        assertEquals("AUTOMATIC", sent["assignmentMode"].asString)
        // A successful create leaves no stored attempt behind.
        assertTrue(attempts().isEmpty())
    }

    @Test
    fun failedSendKeepsAttemptAndRetrySendsSameRequestId() {
        // A 503 is queued so the first send fails, the screen offers Retry and the attempt stays
        // stored.
        createReplies += MockResponse().setResponseCode(503)
        show()
        fillCustomerAndCategory()
        // A maps link whose query is 12.5,77.25 supplies the coordinates checked later.
        field("Google Maps link (optional)").performScrollTo()
            .performTextInput("https://www.google.com/maps/search/?api=1&query=12.5,77.25")
        click("Create job")
        waitFor("Retry")

        assertEquals(1, attempts().size)
        assertEquals(0, created)
        click("Retry")
        waitForCreated()

        assertEquals(2, creates.size)
        // Retry resends the identical body, request id included, so the server can treat both as
        // one create.
        assertEquals(creates[0]["requestId"].asString, creates[1]["requestId"].asString)
        assertEquals(creates[0], creates[1])
        assertEquals(12.5, creates[0]["latitude"].asDouble, 0.0)
        assertTrue(attempts().isEmpty())
    }

    @Test
    fun pickedContactFillsNameAndMobileOnlyAfterUseContact() {
        // Registers FakeContacts under the contacts authority, so a query on the returned data uri
        // reaches it.
        Robolectric.setupContentProvider(FakeContacts::class.java, "com.android.contacts")
        show()
        field("Customer name *").performTextInput("Old name")
        click("Choose from phone contacts")
        val activity = shadowOf(compose.activity)
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Returns a data row uri as if a contact's phone was picked; FakeContacts answers whatever
        // the row id.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/42")))
        waitFor("Use selected client contact?")

        // Picking alone changes nothing; the fields fill only after "Use contact".
        assertEquals("Old name", value("Customer name *"))
        assertEquals("", value("Customer mobile *"))
        click("Use contact")
        compose.waitForIdle()
        assertEquals("Ravi Kumar", value("Customer name *"))
        // The stored number "098765 43210" arrives with its space removed.
        assertEquals("09876543210", value("Customer mobile *"))
    }

    @Test
    fun definiteRefusalDropsTheAttemptAndUnfreezesTheForm() {
        // A 400 with a message is a definite refusal: the message is shown and the attempt
        // dropped.
        createReplies += MockResponse().setResponseCode(400).setBody("""{"message":"Customer mobile is invalid"}""")
        // The lookup supplies a match for the typed site address.
        show { _, _ -> listOf(SiteAddressMatch("MG Road", 12.97, 77.59)) }
        fillCustomerAndCategory()
        field("Site address").performScrollTo().performTextInput("MG Road, Bengaluru 560001")
        click("Create job")
        waitFor("Customer mobile is invalid")

        assertTrue(attempts().isEmpty())
        // The Create job button is back, so the form accepts input again.
        compose.onNodeWithText("Create job").assertExists()
    }

    @Test
    fun mapsLinkWinsOverTypedAddress() {
        var lookups = 0
        show { _, _ -> lookups++; listOf(SiteAddressMatch("MG Road", 1.0, 2.0)) }
        fillCustomerAndCategory()
        field("Site address").performScrollTo().performTextInput("MG Road, Bengaluru 560001")
        field("Google Maps link (optional)").performScrollTo()
            .performTextInput("https://www.google.com/maps/search/?api=1&query=12.5,77.25")
        click("Create job")
        waitForCreated()

        // No lookup ran because the maps link supplied the point, yet the typed text is still sent
        // as siteAddress.
        assertEquals(0, lookups)
        assertEquals(12.5, creates.single()["latitude"].asDouble, 0.0)
        assertEquals("MG Road, Bengaluru 560001", creates.single()["siteAddress"].asString)
    }

    @Test
    fun saveDraftStoresFormAndDiscardKeepsFieldsOnScreen() {
        show()
        field("Customer name *").performTextInput("Meena")
        click("Save draft on phone")
        val context = TestSupport.context
        // The draft is keyed by user id plus "create" and scoped by the server base URL.
        assertEquals("Meena", JobDrafts.load(context, "u-ceo:create", RetrofitClient.baseUrl)["customerName"])

        click("Discard saved draft")
        // Confirms the discard in the dialog.
        click("Discard draft")
        compose.waitForIdle()
        assertTrue(JobDrafts.load(context, "u-ceo:create", RetrofitClient.baseUrl).isEmpty())
        // Discarding removes only the saved copy; the on-screen fields keep their values.
        assertEquals("Meena", value("Customer name *"))
    }
}
