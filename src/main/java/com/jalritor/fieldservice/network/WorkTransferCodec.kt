/*
 * Packs named stores of string key/value records into a password-protected file, unpacks them
 * again, and works out which incoming records an import may add. encode validates the map,
 * serializes it to JSON, derives an AES key from the password and a random salt with PBKDF2, and
 * encrypts with AES-GCM, authenticating the magic prefix, salt and IV as well. decode reverses
 * these steps, accepts only JSON objects of string values, and then runs the same validate.
 * additions compares incoming records with those already present and rejects any conflicting
 * value.
 */
package com.jalritor.fieldservice.network

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.jalritor.fieldservice.ui.jobs.RequirementTransfer
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

object WorkTransferCodec {

    /**
     * Upper bound on a whole transfer file; encode keeps 128 bytes of it free for header and tag.
     */
    const val MAX_BYTES = 8 * 1024 * 1024
    private val magic = "MMESWORK1".toByteArray(Charsets.US_ASCII)
    /**
     * Matches whole names only: job_drafts, or job_updates / manager_attempts, each optionally
     * followed by an underscore and 64 lowercase hex characters.
     */
    private val stores = Regex(
        "job_drafts|job_updates(?:_[a-f0-9]{64})?|manager_attempts(?:_[a-f0-9]{64})?"
    )

    fun allowed(name: String): Boolean =
        stores.matches(name) || RequirementTransfer.allowed(name)

    /**
     * Runs on both export and import so both sides enforce the same limits; any breach throws
     * IllegalArgumentException.
     */
    fun validate(work: Map<String, Map<String, String>>) {
        require(
            work.size <= 128 &&
                work.keys.all(::allowed)
        ) { "This file contains unsupported work records." }
        require(work.values.sumOf { it.size } <= 10_000) { "Too many work records." }
        work.forEach { (name, values) ->
            values.forEach { (key, value) ->
                require(
                    key.isNotEmpty() && key.length <= 512 &&
                        value.length <= if (RequirementTransfer.allowed(name)) {
                            // Requirement stores may hold values up to 4,194,304 characters, while
                            // every other store is capped at 100,000.
                            4_194_304
                        } else {
                            100_000
                        }
                ) { "Invalid work record." }
            }
        }
        // Requirement stores must also pass RequirementTransfer's own checks.
        RequirementTransfer.validate(work.filterKeys(RequirementTransfer::allowed))
    }

    /**
     * The same password and salt always yield the same key, so decode rebuilds it from the salt
     * stored in the header.
     */
    private fun key(password: CharArray, salt: ByteArray): SecretKeySpec {
        require(password.size >= 12) { "Use a transfer password of at least 12 characters." }
        val spec = PBEKeySpec(password, salt, 210_000, 256)
        return try {
            SecretKeySpec(
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).encoded,
                "AES"
            )
        } finally {
            // Runs in finally so the spec's copy of the password is cleared even if key derivation
            // throws.
            spec.clearPassword()
        }
    }

    fun encode(work: Map<String, Map<String, String>>, password: CharArray): ByteArray {
        validate(work)
        val plain = Gson().toJson(work).toByteArray(Charsets.UTF_8)
        require(plain.size <= MAX_BYTES - 128) {
            "Saved work is too large to transfer in one file."
        }
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        // Layout is magic, then 16-byte salt, then 12-byte IV; decode slices the file at these
        // same offsets.
        val header = magic + salt + iv
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            key(password, salt),
            GCMParameterSpec(128, iv)
        )
        // Authenticating the header means a change to any header byte makes the tag check fail on
        // decode.
        cipher.updateAAD(header)
        val encrypted = cipher.doFinal(plain)
        return header + encrypted
    }

    fun decode(data: ByteArray, password: CharArray): Map<String, Map<String, String>> {
        // Header (magic, salt, IV) plus at least the 16-byte GCM tag.
        require(
            data.size >= magic.size + 12 + 16 + 16 && data.size <= MAX_BYTES &&
                data.copyOfRange(0, magic.size).contentEquals(magic)
        ) { "Choose an MMES saved-work file." }
        // With the nine-byte magic this is 9 + 12 + 16 = 37, where the ciphertext and trailing tag
        // begin.
        val headerEnd = magic.size + 12 + 16
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(password, data.copyOfRange(magic.size, magic.size + 16)),
            GCMParameterSpec(128, data.copyOfRange(magic.size + 16, headerEnd))
        )
        cipher.updateAAD(data.copyOfRange(0, headerEnd))
        val plain = try {
            cipher.doFinal(data.copyOfRange(headerEnd, data.size))
        } catch (e: AEADBadTagException) {
            // A wrong password and altered bytes both show up as a tag failure, so one message
            // covers both.
            throw IllegalArgumentException("Password is incorrect or the file is damaged.")
        }

        val parsed = JsonParser.parseString(plain.toString(Charsets.UTF_8))
        require(parsed.isJsonObject) { "Invalid saved-work file." }
        // Non-object stores and non-string values are rejected, and the result must then pass
        // validate just as on encode.
        return parsed.asJsonObject.entrySet().associate { (name, values) ->
            require(values.isJsonObject) { "Invalid work records." }
            name to values.asJsonObject.entrySet().associate { (key, value) ->
                require(value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                    "Invalid work record."
                }
                key to value.asString
            }
        }.also(::validate)
    }

    /**
     * Example: existing {job_drafts: {a: "1"}} and incoming {job_drafts: {a: "1", b: "2"}} give
     * {job_drafts: {b: "2"}}; incoming a = "3" throws, so nothing is returned. A store whose keys
     * are all present stays in the result as an empty map.
     */
    fun additions(
        existing: Map<String, Map<String, String>>,
        incoming: Map<String, Map<String, String>>
    ): Map<String, Map<String, String>> {
        validate(incoming)
        incoming.forEach { (file, values) ->
            values.forEach { (key, value) ->
                val existingValue = existing[file]?.get(key)
                require(existingValue == null || existingValue == value) {
                    "Different saved work already exists. Nothing was imported. Keep both files and ask your administrator to review them."
                }
            }
        }
        return incoming.mapValues { (file, values) ->
            values.filterKeys { existing[file]?.containsKey(it) != true }
        }
    }
}
