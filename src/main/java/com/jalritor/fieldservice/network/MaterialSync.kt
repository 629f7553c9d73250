package com.jalritor.fieldservice.network

import java.util.Base64
import org.json.JSONObject

/**
 * Sends a saved material draft to the server. The draft id is the request's idempotency key, so a
 * retry after an unknown outcome returns the same document instead of a second one.
 */
object MaterialSync {
    /**
     * [request] takes a server path and a JSON body and returns the office transport's reply
     * ({status, headers, body: base64}). The returned document is kept with the draft.
     */
    fun synchronize(store: MaterialStore, id: String, request: (String, ByteArray?) -> JSONObject): JSONObject {
        val draft = store.saved(id) ?: error("This material request is no longer saved on the phone.")
        draft.optJSONObject("document")?.let { return draft }
        val body = JSONObject(draft.getJSONObject("body").toString())
            .put("requestId", id)
            .put("type", draft.getString("type"))
        val reply = request("/api/material-documents", body.toString().toByteArray())
        val json = runCatching {
            JSONObject(String(Base64.getDecoder().decode(reply.optString("body")), Charsets.UTF_8))
        }.getOrNull()
        if (reply.optInt("status") !in 200..299 || json?.optString("status") != "OK") {
            error(json?.optString("message")?.takeIf(String::isNotBlank)
                ?: "The material request was not confirmed. It stays saved on the phone; send it again.")
        }
        return store.sent(id, json.getJSONObject("document"))
    }
}
