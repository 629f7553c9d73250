/*
 * Keeps unsent job-form drafts as a flat JSON object of string fields in private
 * SharedPreferences. Each entry is keyed by owner and server, and save, load and remove all derive
 * that key through key(). As a result, drafts for one account or server never reach another. Load
 * turns every failure into an empty map. Save throws on an oversized draft or a failed write, so
 * the caller can keep the form open.
 */
package com.jalritor.fieldservice.network

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.security.MessageDigest

object JobDrafts {
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("job_drafts", Context.MODE_PRIVATE)

    // Hex SHA-256 of the normalized server URL and owner, used as the preference key.
    fun key(owner: String, server: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((normalizeServerUrl(server) + "\n" + owner).toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun load(context: Context, owner: String, server: String): Map<String, String> = runCatching {
        // A missing entry returns empty early; the runCatching wrapper below covers only parsing.
        val json = prefs(context).getString(key(owner, server), null) ?: return emptyMap()
        JsonParser.parseString(json).asJsonObject.entrySet()
            .associate { entry ->
                require(entry.value.isJsonPrimitive && entry.value.asJsonPrimitive.isString)
                entry.key to entry.value.asString
            }
    }.getOrDefault(emptyMap())


    fun save(context: Context, owner: String, server: String, fields: Map<String, String>) {
        val json = Gson().toJson(fields)
        // Limits the serialized JSON text length, escapes included, before anything is written.
        if (json.length > 100_000) throw IllegalArgumentException("Draft is too large. Shorten the entered details.")
        // commit writes synchronously and returns false on failure, which lets this method throw.
        if (!prefs(context).edit().putString(key(owner, server), json).commit()) {
            throw IllegalStateException("Could not save this draft. Keep the form open and retry.")
        }
    }

    /**
     * Returns commit's success flag rather than throwing.
     */
    fun remove(context: Context, owner: String, server: String) =
        prefs(context).edit().remove(key(owner, server)).commit()
}
