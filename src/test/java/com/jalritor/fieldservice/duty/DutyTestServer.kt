/*
 * Serves canned JSON for tests. start installs a dispatcher that records each request as a Call.
 * It then looks up a handler by its "METHOD path" key and returns the handler's text with the
 * status from codes. Routes and codes can be filled before or after start, because each request
 * reads both maps again.
 */
package com.jalritor.fieldservice.duty

import com.jalritor.fieldservice.TestSupport
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A MockWebServer answering "METHOD path" routes; every request is kept with its body. */
class DutyTestServer {
    class Call(val method: String, val path: String, val auth: String?, val body: String)

    val server = MockWebServer()
    val calls = CopyOnWriteArrayList<Call>()
    val routes = mutableMapOf<String, (Call) -> String>()
    /** HTTP status per route; 200 when absent. */
    val codes = mutableMapOf<String, Int>()

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body stream is read once here, so handlers get the body from the Call, not
                // from the request.
                val call = Call(request.method!!, request.requestUrl!!.encodedPath, request.getHeader("Authorization"), request.body.readUtf8())
                calls += call
                val key = "${call.method} ${call.path}"
                // A key with no route answers 404, but the request is still recorded in calls.
                val route = routes[key] ?: return MockResponse().setResponseCode(404).setBody("""{"message":"Not found"}""")
                return MockResponse().setResponseCode(codes[key] ?: 200).setHeader("Content-Type", "application/json").setBody(route(call))
            }
        }
        server.start()
        TestSupport.useServer(server)
    }

    /**
     * Gives null when no POST reached that path; lastOrNull makes a repeated post report the most
     * recent one.
     */
    fun posted(path: String): Call? = calls.lastOrNull { it.method == "POST" && it.path == path }

    fun shutdown() = server.shutdown()
}
