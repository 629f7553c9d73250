/*
 * Exercises the office tools hosted in a WebView under Robolectric. A MockWebServer records every
 * request in received and answers the leads, material document, PDF and priority service routes.
 * Tests open a tool through open, call the page's JavaScript bridges NativeOffice and
 * NativeMaterials directly, and read answers with reply, which parses the last script the WebView
 * evaluated. The volatile fields let a test change server behaviour partway through: forcing 401s,
 * setting the PDF digest and state headers, or checking the stored priority offer. closed and
 * stage are Compose state read by the hosted content, so the office view disappears when it closes
 * and stage 1 swaps in the technician's offer list.
 */
package com.jalritor.fieldservice.office

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.network.LoginUser
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.ui.login.MaterialUiBridge
import com.jalritor.fieldservice.ui.login.OfficeEmbedded
import com.jalritor.fieldservice.ui.login.OfficeJsBridge
import com.jalritor.fieldservice.ui.login.OfficeWebViewClient
import com.jalritor.fieldservice.ui.login.officeTools
import com.jalritor.fieldservice.ui.todayjobs.PriorityServiceOffers
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The embedded office tools: the NativeOffice proxy, materials with signed PDFs, priority offers. */
@RunWith(RobolectricTestRunner::class)
class OfficeWorkspaceTest {
    @get:Rule val compose = createComposeRule()
    private val server = MockWebServer()
    /**
     * Entries arrive in order from MockWebServer's own threads while the test thread reads them,
     * so the list is copy-on-write.
     */
    private val received = CopyOnWriteArrayList<Triple<String, String?, String>>() // route, auth, body
    /**
     * When true, every route answers 401 before any routing.
     */
    @Volatile private var unauthorized = false
    @Volatile private var pdfState = "ISSUED"
    /**
     * null makes the PDF route send the real SHA-256 of pdf; any other value is sent as the digest
     * instead.
     */
    @Volatile private var pdfDigest: String? = null
    /**
     * Set by the POST route; the GET route lists it only when it names tech and the request
     * carries "Bearer token-2", and otherwise lists nothing.
     */
    @Volatile private var offer: JSONObject? = null
    private val closed = mutableStateOf(false)
    private val stage = mutableIntStateOf(0)

    private val ceo = LoginUser("c0000000-0000-4000-8000-000000000001", "C001", "Chitra CEO", "CEO")
    private val tech = LoginUser("c0000000-0000-4000-8000-000000000003", "T100", "Tara Tech", "FIELD_TECHNICIAN")
    private val docId = "d0000000-0000-4000-8000-000000000009"
    private val pdf = "%PDF-1.4\n% signed material receipt\n%%EOF\n".toByteArray()

    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body)

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val route = "${request.method} ${request.requestUrl!!.encodedPath}"
                val body = request.body.readUtf8()
                received += Triple(route, request.getHeader("Authorization"), body)
                if (unauthorized) return json("""{"message":"Please log in again."}""", 401)
                // Every material document route returns this one ISSUED document, whatever the
                // request.
                val document = """{"id":"$docId","number":"MD 1/25","type":"ISSUE","cancelled":false,"state":"ISSUED"}"""
                return when (route) {
                    "POST /api/office/leads" -> json("""{"status":"OK","message":"Record saved.","record":{"id":"r1","data":${JSONObject(body).get("data")}}}""")
                    "POST /api/material-documents" -> json("""{"status":"OK","message":"Document MD 1/25 issued.","document":$document}""")
                    "GET /api/material-documents/$docId" -> json("""{"status":"OK","document":$document}""")
                    "GET /api/material-documents/$docId/pdf" -> MockResponse().setHeader("Content-Type", "application/pdf")
                        .setHeader("X-MMES-PDF-SHA256", pdfDigest ?: sha256(pdf)).setHeader("X-MMES-Document-State", pdfState)
                        .setBody(okio.Buffer().write(pdf))
                    "POST /api/operations/priority-services" -> {
                        // The offer is the posted body plus an id, OFFERED status and an expiry
                        // 1800 seconds, thirty minutes, after now.
                        offer = JSONObject(body).put("id", "o1").put("status", "OFFERED")
                            .put("expires_at", Instant.now().plusSeconds(1800).toString())
                        json("""{"status":"OK","request":$offer}""")
                    }
                    "GET /api/operations/priority-services" ->
                        json("""{"status":"OK","requests":[${offer?.takeIf { it.getString("technicianId") == tech.id && request.getHeader("Authorization") == "Bearer token-2" } ?: ""}]}""")
                    else -> json("""{"message":"Not found"}""", 404)
                }
            }
        }
        server.start()
        TestSupport.useServer(server)
    }

    @After fun tearDown() {
        RetrofitClient.authToken = null
        RetrofitClient.currentUser = null
        server.shutdown()
    }

    /**
     * Lowercase hex with two digits per byte gives 64 characters; the cached PDF's name uses the
     * first 16.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * NO_WRAP keeps the encoding on one line; request bodies cross the bridge in this form.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /** Opens [tool] for [user] as the board does and returns its WebView. */
    private fun open(tool: String, user: LoginUser): WebView {
        // Signing in first means the tool is composed for this user.
        TestSupport.signIn(user)
        var view: WebView? = null
        compose.setContent {
            when {
                // Stage 1 takes precedence over the office view, whatever closed holds.
                stage.intValue == 1 -> PriorityServiceOffers(onOpenJob = {})
                !closed.value -> OfficeEmbedded(officeTools(user.role).first { it.key == tool }, { closed.value = true }) { view = it }
            }
        }
        // The WebView arrives through OfficeEmbedded's last callback once it has been created.
        compose.waitUntil(10_000) { view != null }
        return view!!
    }

    /** Waits for the page reply [name](id, …) and returns its JSON argument. */
    private fun reply(view: WebView, name: String, id: String): JSONObject {
        // For __mmesReply and id 7 the prefix is window.__mmesReply("7", and the JSON argument
        // runs from there to the final parenthesis.
        val start = "window.$name(${JSONObject.quote(id)},"
        compose.waitUntil(10_000) {
            // Idling the main looper lets posted evaluateJavascript calls run before each check.
            ShadowLooper.idleMainLooper()
            // Only the last evaluated script is inspected, so each call must be answered before
            // the next is sent.
            shadowOf(view).lastEvaluatedJavascript?.startsWith(start) == true
        }
        return JSONObject(shadowOf(view).lastEvaluatedJavascript.removePrefix(start).removeSuffix(")"))
    }

    /**
     * Reply bodies arrive base64-encoded in the body field.
     */
    private fun decoded(reply: JSONObject) = String(Base64.decode(reply.getString("body"), Base64.NO_WRAP))

    @Test fun pageRequestsCarryTheBearerTokenAndA401SignsOut() {
        val view = open("leads", ceo)
        assertEquals("https://appassets.androidplatform.net/office/?section=leads", shadowOf(view).lastLoadedUrl)
        val office = shadowOf(view).getJavascriptInterface("NativeOffice") as OfficeJsBridge
        // The page sees the signed-in name but not the token.
        assertTrue(office.account().contains("Chitra CEO") && !office.account().contains("token-1"))

        // The arguments are id, path, method, base64 body and content type; the answer comes back
        // later through __mmesReply.
        office.request("7", "/api/office/leads", "POST", b64("""{"data":{"name":"Asha"}}"""), "application/json")
        val answer = reply(view, "__mmesReply", "7")
        assertEquals(200, answer.getInt("status"))
        assertTrue(decoded(answer).contains("Record saved."))
        // single fails unless exactly one request reached the server, and the bearer token must
        // have been added by the proxy, not by the page.
        val (route, auth, body) = received.single()
        assertEquals("POST /api/office/leads" to "Bearer token-1", route to auth)
        assertEquals("Asha", JSONObject(body).getJSONObject("data").getString("name"))

        // The sign-in endpoints are never proxied for a page.
        office.request("8", "/api/auth/login", "POST", b64("{}"), "application/json")
        // The refused call answers with an error field and sends nothing, so the count stays at
        // one.
        assertTrue(reply(view, "__mmesReply", "8").has("error"))
        assertEquals(1, received.size)

        unauthorized = true
        office.request("9", "/api/office/leads", "GET", "", "")
        // A 401 through the proxy signs out and calls the close callback, which sets closed.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); closed.value }
        assertNull(RetrofitClient.authToken)
        assertTrue(SessionStore.reauthenticationRequired)
        // The last evaluated script does not carry id 9, so the page got no reply for that call.
        assertFalse(shadowOf(view).lastEvaluatedJavascript.contains("\"9\""))
    }

    @Test fun bundledPagesAreServedAndEverythingElseIsBlocked() {
        val client = OfficeWebViewClient(TestSupport.context, mutableStateOf(null))
        // A minimal main-frame GET; the non-null assertion requires the client to intercept every
        // URL instead of leaving any to the network.
        fun fetch(url: String) = client.shouldInterceptRequest(WebView(TestSupport.context), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!
        // The empty name covers the directory root.
        listOf("", "index.html", "office.js", "office.css", "social.html", "priority.html", "priority.js", "materials.html", "materials.js")
            .forEach { assertTrue(it, fetch("https://appassets.androidplatform.net/office/$it").data.readBytes().isNotEmpty()) }
        // Unknown paths under the bundle and foreign hosts both get 403.
        assertEquals(403, fetch("https://appassets.androidplatform.net/office/missing.js").statusCode)
        assertEquals(403, fetch("https://example.com/").statusCode)
    }

    @Test fun materialDraftSyncsAndViewChecksTheSignedPdfBeforeOpeningIt() {
        val view = open("materials", tech)
        val materials = shadowOf(view).getJavascriptInterface("NativeMaterials") as MaterialUiBridge
        val id = UUID.randomUUID().toString()
        // DRAFT stores a local draft under the given id.
        materials.invoke("1", "DRAFT", """{"id":"$id","type":"ISSUE","body":{"items":[{"name":"Copper pipe","quantity":2}],"note":""}}""")
        assertTrue(reply(view, "__materialsReply", "1").getBoolean("ok"))
        // SYNC posts the draft, and the document returned is the one the server route always
        // answers with.
        materials.invoke("2", "SYNC", """{"id":"$id"}""")
        assertEquals(docId, reply(view, "__materialsReply", "2").getJSONObject("data").getJSONObject("document").getString("id"))
        val sent = JSONObject(received.single { it.first == "POST /api/material-documents" }.third)
        // The draft id is sent as the requestId, with the items carried over.
        assertEquals(id to "Copper pipe", sent.getString("requestId") to sent.getJSONArray("items").getJSONObject(0).getString("name"))
        materials.invoke("3", "LIST", "{}")
        val list = reply(view, "__materialsReply", "3").getJSONObject("data")
        // After the sync the draft is listed as SENT beside the issued document.
        assertEquals("SENT", list.getJSONArray("drafts").getJSONObject(0).getString("state"))
        assertEquals("MD 1/25", list.getJSONArray("documents").getJSONObject(0).getString("number"))

        val app = TestSupport.context as Application
        // A digest that differs from the PDF's real one must make VIEW refuse the download.
        pdfDigest = "0".repeat(64)
        materials.invoke("4", "VIEW", """{"documentId":"$docId"}""")
        assertEquals("PDF verification failed. Download again.", reply(view, "__materialsReply", "4").getString("error"))
        pdfDigest = null
        // A correct digest with a changed state header is refused too, and no viewer is started.
        pdfState = "CANCELLED"
        materials.invoke("5", "VIEW", """{"documentId":"$docId"}""")
        assertEquals("This document changed. Refresh it before sharing.", reply(view, "__materialsReply", "5").getString("error"))
        assertNull(shadowOf(app).nextStartedActivity)

        pdfState = "ISSUED"
        // With both headers matching, VIEW starts a chooser around an ACTION_VIEW intent for a
        // content URI.
        materials.invoke("6", "VIEW", """{"documentId":"$docId"}""")
        assertTrue(reply(view, "__materialsReply", "6").getBoolean("ok"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", target.action to target.type)
        assertEquals("content", target.data!!.scheme)
        // The PDF is cached under material-documents and named from the number, with the space and
        // slash turned into underscores, plus the first 16 hex digits of its SHA-256. For example,
        // MD 1/25 becomes MD_1_25- followed by those digits.
        val saved = File(TestSupport.context.cacheDir, "material-documents").walk().single { it.isFile }
        assertEquals("MD_1_25-${sha256(pdf).take(16)}.pdf", saved.name)
    }

    @Test fun priorityOfferCreatedInTheOfficeReachesTheTechnician() {
        val view = open("priority", ceo)
        assertEquals("https://appassets.androidplatform.net/office/priority.html", shadowOf(view).lastLoadedUrl)
        val office = shadowOf(view).getJavascriptInterface("NativeOffice") as OfficeJsBridge
        val draft = """{"customerName":"Asha Menon","serviceCategory":"AC","natureOfWork":"Leaking indoor unit","siteAddress":"12 MG Road","priority":"URGENT"}"""
        // The offer names tech as its technician and embeds the job draft the technician later
        // sees.
        office.request("1", "/api/operations/priority-services", "POST",
            b64("""{"requestId":"${UUID.randomUUID()}","technicianId":"${tech.id}","reason":"Hospital cooling down","approval_reason":"CEO approved","job_draft":$draft}"""),
            "application/json")
        assertEquals(200, reply(view, "__mmesReply", "1").getInt("status"))

        // Switching to tech with token-2 satisfies the GET route's filter.
        TestSupport.signIn(tech, "token-2")
        stage.intValue = 1
        // The offer row joins the customer name and the site address.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(hasText("Asha Menon · 12 MG Road")).fetchSemanticsNodes().isNotEmpty() }
    }
}
