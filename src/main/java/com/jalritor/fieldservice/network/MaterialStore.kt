package com.jalritor.fieldservice.network

import android.content.Context
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Material-request drafts and cached material data on the phone, kept apart per server, user id and
 * role. A draft stays until it is forgotten; after a sync it also holds the document the server
 * returned.
 */
class MaterialStore(context: Context, server: String, userId: String, role: String) {
    val scope: String = MessageDigest.getInstance("SHA-256")
        .digest("$server\n$userId\n$role".toByteArray())
        .joinToString("") { "%02x".format(it) }
    private val prefs = context.applicationContext.getSharedPreferences("materials_$scope", Context.MODE_PRIVATE)

    /** Local drafts, newest first, and the documents kept from synced drafts. */
    @Synchronized
    fun list(): JSONObject {
        val drafts = prefs.all.keys.filter { it.startsWith("draft:") }
            .mapNotNull { saved(it.removePrefix("draft:")) }
            .sortedByDescending { it.optString("savedAt") }
        return JSONObject()
            .put("drafts", JSONArray(drafts))
            .put("documents", JSONArray(drafts.mapNotNull { it.optJSONObject("document") }))
    }

    /** Reads the cached value [name] when [data] is null, otherwise replaces it. */
    @Synchronized
    fun cache(name: String, data: JSONObject?): JSONObject? {
        require(name.matches(Regex("[A-Za-z0-9_-]{1,64}")))
        if (data == null) return prefs.getString("cache:$name", null)?.let(::JSONObject)
        check(prefs.edit().putString("cache:$name", data.toString()).commit())
        return data
    }

    /** Saves or replaces the unsent draft [id]. A draft already sent keeps its sent content. */
    @Synchronized
    fun draft(id: String, type: String, body: String): JSONObject {
        require(java.util.UUID.fromString(id).toString() == id && type.isNotBlank() && body.length <= 100_000)
        saved(id)?.takeIf { it.optString("state") == "SENT" }?.let { return it }
        val draft = JSONObject().put("id", id).put("type", type).put("body", JSONObject(body))
            .put("state", "DRAFT").put("savedAt", Instant.now().toString())
        check(prefs.edit().putString("draft:$id", draft.toString()).commit())
        return draft
    }

    @Synchronized
    fun saved(id: String): JSONObject? = prefs.getString("draft:$id", null)?.let(::JSONObject)

    /** Marks the draft [id] as sent and keeps the server's [document] with it. */
    @Synchronized
    fun sent(id: String, document: JSONObject): JSONObject {
        val draft = saved(id) ?: error("This material request is no longer saved on the phone.")
        draft.put("state", "SENT").put("document", document)
        check(prefs.edit().putString("draft:$id", draft.toString()).commit())
        return draft
    }

    @Synchronized
    fun forget(id: String) {
        check(prefs.edit().remove("draft:$id").commit())
    }
}
