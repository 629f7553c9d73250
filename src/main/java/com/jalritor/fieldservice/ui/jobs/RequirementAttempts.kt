/*
 * Keeps pending requirement checks (a response or a PNG photo) in app storage that is excluded
 * from backup, with one directory for each user and normalized server, so a check can be sent
 * later and removed once the server confirms it. save validates the attempt and writes the photo
 * before the JSON record, each through a temporary file and a rename. list reloads and revalidates
 * the records. send uploads an attempt, checks the reply with verifySaved and then deletes both
 * files. Files are named by requestId, so one request can be stored only once until it is cleared.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import com.google.gson.Gson
import com.jalritor.fieldservice.network.ApiService
import com.jalritor.fieldservice.network.RequirementSaved
import com.jalritor.fieldservice.network.normalizeServerUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object RequirementAttempts {
    private val gson = Gson()
    fun root(context: Context): File = context.noBackupFilesDir
    fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun directory(root: File, user: String, server: String): File =
        File(root, "service-requirements/" + digest((user + "\n" + normalizeServerUrl(server)).toByteArray()))
    /**
     * True only when the string equals the canonical lowercase form that UUID prints, so uppercase
     * or malformed ids fail; parse exceptions become false.
     */
    private fun validId(value: String) = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    fun validate(a: RequirementAttempt, user: String, server: String) {
        require(a.userId == user && a.server == normalizeServerUrl(server)) {
            "Pending check belongs to another account or server"
        }
        require(listOf(a.jobId, a.itemId, a.requestId).all(::validId) && a.assignmentVersion >= 0) {
            "Invalid saved check identity"
        }
        require(a.kind in listOf("RESPONSE", "PHOTO")) { "Unsupported saved check" }
        // A response must repeat the attempt's requestId and version and carry no hash; a photo
        // must carry no response and a 64-character lowercase hex hash, the same form digest
        // produces.
        if (a.kind == "RESPONSE")
            require(
                a.response?.requestId == a.requestId &&
                    a.response.expectedAssignmentVersion == a.assignmentVersion && a.sha256 == null
            ) {
                "Failed requirement."
            }
        else require(
            a.response == null &&
                a.sha256?.matches(Regex("[a-f0-9]{64}")) == true
        ) {
            "Failed requirement."
        }
    }

    fun save(root: File, a: RequirementAttempt, photo: ByteArray? = null) {
        validate(a, a.userId, a.server)
        val dir = directory(root, a.userId, a.server)
        check(dir.exists() || dir.mkdirs()) { "Cannot store pending service check" }
        val file = File(dir, a.requestId + ".json")
        // This refuses to overwrite, so a second attempt with the same requestId cannot replace
        // one that is still pending.
        check(!file.exists()) { "A saved attempt already exists" }
        if (a.kind == "PHOTO") {
            // The size range is 45 bytes to 3 MiB, the same range photo() checks before upload,
            // and the hash ties these bytes to the record.
            require(photo != null && photo.size in 45..3145728 && digest(photo) == a.sha256) {
                "Failed requirement."
            }
            // The photo is written before the JSON, so any record that list returns already has
            // its photo on disk.
            atomic(File(dir, a.requestId + ".png"), photo)
        } else require(photo == null) { "Failed requirement." }
        atomic(file, gson.toJson(a).toByteArray())
    }

    // Writes next to the target, syncs to disk, then renames into place.
    private fun atomic(destination: File, bytes: ByteArray) {
        val temporary = File(destination.parentFile, "${destination.name}.tmp")
        temporary.outputStream().use {
            it.write(bytes)
            it.fd.sync()
        }
        check(temporary.renameTo(destination)) { "Could not save pending check safely" }
    }

    fun list(root: File, user: String, server: String): List<RequirementAttempt> =
        directory(root, user, server).listFiles().orEmpty()
            .filter { it.extension == "json" }.sortedBy { it.name }.map { file ->
                require(file.length() <= 32768) { "Saved check is too large" }
                gson.fromJson(file.readText(), RequirementAttempt::class.java)
                    .also {
                        validate(it, user, server)
                        // The file name must equal its own requestId, so a record that was copied
                        // or renamed is rejected.
                        require(file.name == "${it.requestId}.json") { "Failed requirement." }
                    }
            }

    fun photo(root: File, a: RequirementAttempt): File {
        validate(a, a.userId, a.server)
        val file = File(directory(root, a.userId, a.server), "${a.requestId}.png")
        // Size and hash are checked again here, so a photo that changed after save is not
        // uploaded.
        require(file.isFile && file.length() in 45..3145728 && digest(file.readBytes()) == a.sha256) {
            "Saved photo is missing or changed; check the server receipt"
        }
        return file
    }

    fun clear(root: File, a: RequirementAttempt) {
        validate(a, a.userId, a.server)
        val dir = directory(root, a.userId, a.server)
        // A failed JSON delete throws, because the record would otherwise be sent again; the
        // result of the PNG delete is ignored.
        File(dir, a.requestId + ".json").apply { if (exists()) check(delete()) { "Saved on server; pending confirmation needs retry" } }
        File(dir, a.requestId + ".png").delete()
    }

    fun verifySaved(a: RequirementAttempt, r: RequirementSaved) {
        // The attempt's kind maps to the kind name the server reports.
        val expected = if (a.kind == "PHOTO") "SERVICE_EVIDENCE" else "SERVICE_REQUIREMENT_RESPONSE"
        require(
            r.requestId == a.requestId && r.jobId == a.jobId && r.itemId == a.itemId &&
                r.kind == expected
        ) {
            "Server confirmation does not match this pending check"
        }
        if (a.kind == "PHOTO")
            require(r.evidence?.id == a.requestId && r.evidence.sha256 == a.sha256) {
                "Server photo confirmation differs"
            }
        else require(r.response != null) { "Missing saved response" }
    }

    suspend fun send(root: File, a: RequirementAttempt, api: ApiService, authorization: String): RequirementSaved {
        val saved = if (a.kind == "PHOTO") api.uploadRequirementEvidence(
            authorization, a.jobId, a.itemId, a.requestId, a.assignmentVersion,
            "service-photo.png", photo(root, a).asRequestBody("image/png".toMediaType())
        ) else api.respondRequirement(authorization, a.jobId, a.itemId, requireNotNull(a.response))
        // Files are cleared only after the status is OK and verifySaved passes, so any failure
        // leaves the attempt stored for a retry.
        require(saved.status == "OK") { "Failed requirement." }
        verifySaved(a, saved)
        clear(root, a); return saved
    }
}
