/*
 * Exercises the ServiceChecks composable for a job already at WORK_STARTED against a MockWebServer
 * that plays the service-requirements API with one required PHOTO item. The dispatcher stores each
 * request and its raw bytes in matching lists and answers the checklist fetch. It accepts evidence
 * uploads under an id taken from the path and returns those uploads, newest first, from the
 * evidence listing. It echoes recorded responses, or fails them with 503 while respondFails is
 * set. showChecks feeds a fake photo picker through an ActivityResultRegistry, opens the item and
 * waits for its photos to load. Tests then check request order and contents, and what
 * RequirementAttempts keeps on disk.
 */
package com.jalritor.fieldservice.progress

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.RequirementRequest
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.jobs.RequirementAttempts
import com.jalritor.fieldservice.ui.jobs.ServiceChecks
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap.compress produce real PNG and JPEG bytes, which the header and
 * size assertions depend on.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceChecksTest {
    @get:Rule val compose = createComposeRule()
    private val server = MockWebServer()
    private val gson = Gson()
    private val user = LoginUser("7b0c4c52-1d2e-4f43-9a57-2a4c3f1e9d01", "FT-01", "Ravi Kumar", "FIELD_TECHNICIAN")
    /**
     * The same fixture job as the progress test, but already at WORK_STARTED.
     */
    private val job = testJob(user.id, status = "WORK_STARTED")
    private val itemId = "0a9e4b1c-5d6f-4e70-8a1b-2c3d4e5f6a7b"
    private val base = "/api/service-requirements/jobs/${job.id}"
    /**
     * calls and bodies are appended in the same statement, so index i in one belongs to index i in
     * the other.
     */
    private val calls = CopyOnWriteArrayList<RecordedRequest>()
    private val bodies = CopyOnWriteArrayList<ByteArray>()
    /**
     * Evidence records built from accepted uploads, in upload order.
     */
    private val uploaded = CopyOnWriteArrayList<Map<String, Any>>()
    @Volatile private var respondFails = false

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Bodies are kept as bytes because uploads are binary images, not text.
                val body = request.body.readByteArray()
                calls += request; bodies += body
                val path = request.path.orEmpty()
                return when {
                    path == base -> ok(requirements())
                    // The upload path ends with an evidence id chosen by the client; the reply
                    // reuses that id and hashes the received bytes, so the stored sha256 describes
                    // what actually arrived.
                    path.startsWith("$base/items/$itemId/evidence/") -> {
                        val id = path.substringAfterLast('/')
                        val evidence = mapOf(
                            "id" to id, "jobId" to job.id, "itemId" to itemId, "filename" to "service-photo.png",
                            "sha256" to RequirementAttempts.digest(body), "byteSize" to body.size, "width" to 8, "height" to 8,
                            "actorName" to user.fullName, "uploadedAt" to "2025-01-10T05:00:00Z",
                        )
                        uploaded += evidence
                        ok(saved(id, "SERVICE_EVIDENCE") + ("evidence" to evidence))
                    }
                    // This branch matches the listing path without the trailing slash, because
                    // uploads were already taken by the branch above; next null marks a single
                    // page.
                    path.startsWith("$base/items/$itemId/evidence") -> ok(mapOf("status" to "OK", "evidence" to uploaded.reversed(), "next" to null))
                    // Checked before the echo branch, so every response post fails with 503 while
                    // respondFails is set.
                    path == "$base/items/$itemId" && respondFails -> MockResponse().setResponseCode(503)
                    path == "$base/items/$itemId" -> {
                        val sent = gson.fromJson(String(body), RequirementRequest::class.java)
                        // The reply echoes the request id and builds the saved response from the
                        // sent state, note and evidence ids.
                        ok(saved(sent.requestId, "SERVICE_REQUIREMENT_RESPONSE") + ("response" to response(sent)))
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        TestSupport.useServer(server)
        TestSupport.signIn(user)
        // Deletes the on-disk attempt folder so pending() starts empty in each test.
        RequirementAttempts.root(TestSupport.context).resolve("service-requirements").deleteRecursively()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun ok(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    /**
     * Common fields of every saved reply; kind tells an evidence upload from a requirement
     * response.
     */
    private fun saved(requestId: String, kind: String) =
        mapOf("status" to "OK", "kind" to kind, "requestId" to requestId, "jobId" to job.id, "itemId" to itemId)

    /**
     * Revision 1 with the sent fields mirrored back, as a first response to the item.
     */
    private fun response(sent: RequirementRequest) = mapOf(
        "revision" to 1, "state" to sent.state, "note" to sent.note, "evidenceIds" to sent.evidenceIds,
        "actorName" to user.fullName, "actorRole" to user.role, "updatedAt" to "2025-01-10T05:01:00Z",
    )

    /**
     * The checklist reports assignmentVersion 4, not the fixture's 3, and tests expect 4 in the
     * upload header and the response body. The one item is required, cannot be marked not
     * applicable and has no response yet; the screen labels it with a trailing " *".
     */
    private fun requirements() = mapOf(
        "status" to "OK",
        "job" to mapOf("id" to job.id, "jobNumber" to job.jobNumber, "status" to job.status, "assignmentVersion" to 4),
        "configuration" to mapOf("policyVersion" to 1, "revision" to 2),
        "items" to listOf(
            mapOf(
                "id" to itemId, "label" to "Outdoor unit photo", "instructions" to "Show the cleaned coil.", "category" to "AC",
                "type" to "PHOTO", "stage" to "COMPLETION", "performer" to "FIELD_TECHNICIAN", "scope" to "JOB",
                "required" to true, "allowNotApplicable" to false, "response" to null, "current" to true, "canRespond" to true,
            ),
        ),
    )

    /**
     * With substring set, the text only has to appear inside a node's text.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Attempts still stored on this phone for the user and server; an empty list means each
     * response was confirmed or discarded.
     */
    private fun pending() = RequirementAttempts.list(RequirementAttempts.root(TestSupport.context), user.id, RetrofitClient.baseUrl)

    // The photo picker answers with one image, a small one unless told, as the system picker would.
    private fun showChecks(
        image: Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) },
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
    ) {
        // Encodes the bitmap as the picker's file; quality 90 only matters for JPEG, since PNG is
        // lossless.
        val picked = ByteArrayOutputStream().also { image.compress(format, 90, it) }.toByteArray()
        val uri = Uri.parse("content://media.test/photo/1")
        // The resolver returns these bytes when the content URI is opened.
        shadowOf(TestSupport.context.contentResolver).registerInputStream(uri, ByteArrayInputStream(picked))
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Any launch is answered at once with the one URI, so the picker step needs no
                // real activity.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, uri)
                }
            }
        }
        // rememberLauncherForActivityResult inside ServiceChecks takes its registry from this
        // composition local, so launches reach the fake registry.
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { ServiceChecks(job) } }
        compose.onNodeWithText("Service checks and photos").performClick()
        waitFor("Outdoor unit photo *")
        compose.onNodeWithText("Outdoor unit photo *").performClick()
        // The item's photos load first; until then its controls stay disabled.
        compose.waitUntil(10_000) {
            // Polls until the upload button is enabled, idling the main looper so loading work can
            // finish.
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(hasText("Choose and upload photo") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun responseWithChosenPhotoUploadsItThenRecordsIt() {
        showChecks()
        compose.onNodeWithText("Choose and upload photo").performClick()
        // The uploaded photo's line shows the actor name and upload time from the evidence
        // listing, so it appears only after the upload and a fresh listing.
        waitFor("${user.fullName} · 2025-01-10T05:00:00Z")
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Record response").performClick()
        // Waits until the response request has reached the server.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); calls.any { it.path == "$base/items/$itemId" } }

        val upload = calls.indexOfFirst { it.path.orEmpty().startsWith("$base/items/$itemId/evidence/") }
        val record = calls.indexOfFirst { it.path == "$base/items/$itemId" }
        // The upload must come before the response that refers to it.
        assertTrue(upload in 0 until record)
        // The job version header comes from the checklist payload, here 4.
        assertEquals("4", calls[upload].getHeader("X-Job-Version"))
        assertEquals("image/png", calls[upload].getHeader("Content-Type"))
        // The body begins with the PNG signature bytes, so the picked file was sent as PNG.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), bodies[upload].copyOf(4))
        val sent = gson.fromJson(String(bodies[record]), RequirementRequest::class.java)
        // The response lists exactly the id the client chose in the upload path.
        assertEquals(listOf(calls[upload].path!!.substringAfterLast('/')), sent.evidenceIds)
        assertEquals(4, sent.expectedAssignmentVersion)
        assertEquals("DONE", sent.state)
        // The saved attempt is removed after the confirmed response.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); pending().isEmpty() }
    }

    @Test
    fun detailedCameraPhotoIsScaledDownEnoughToUpload() {
        // A 2600 px square camera JPEG whose every pixel differs, as fine detail does.
        val random = java.util.Random(7)
        // A seeded random colour per pixel, forced opaque by setting the alpha byte, leaves JPEG
        // little to compress, so the full-size file is large.
        val colors = IntArray(2600 * 2600) { random.nextInt() or 0xFF000000.toInt() }
        showChecks(Bitmap.createBitmap(colors, 2600, 2600, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG)
        compose.onNodeWithText("Choose and upload photo").performClick()
        waitFor("${user.fullName} · 2025-01-10T05:00:00Z")
        assertTrue(bodies.last().size <= 3_145_728)
    }

    @Test
    fun unconfirmedResponseCanBeDiscardedOnlyAfterA404Receipt() {
        respondFails = true
        showChecks()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Record response").performClick()
        waitFor("Check saved receipt")
        val kept = pending().single()
        // The kept attempt's stored response carries the attempt's own request id, the id the
        // receipt lookup uses.
        assertEquals(kept.requestId, kept.response!!.requestId)
        // Discarding stays disabled until the server has been asked for a receipt.
        compose.onNodeWithText("Discard local attempt after review").assertIsNotEnabled()

        compose.onNodeWithText("Check saved receipt").performClick()
        // The dispatcher has no branch for receipts, so the lookup gets 404, which the screen
        // reports as no saved receipt.
        waitFor("No saved receipt found", substring = true)
        // The lookup is addressed by the kept request id.
        assertEquals("/api/service-requirements/receipts/${kept.requestId}", calls.last().path)
        compose.onNodeWithText("Discard local attempt after review").assertIsEnabled().performClick()
        // A second confirmation is needed before the attempt is dropped.
        compose.onNodeWithText("Discard local attempt").performClick()
        waitFor("No pending service checks on this phone.")
        assertEquals(emptyList<Any>(), pending())
    }
}
