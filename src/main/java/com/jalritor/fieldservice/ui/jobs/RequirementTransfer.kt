/*
 * Packs pending service-check work from per-store folders under service-requirements into a map of
 * store name to file name to content, checks that map, and writes such a map back to disk. names
 * lists the stores on disk, existing reads their files under size limits, snapshot runs validate
 * on what existing read, and install writes entries into place. validate ties each JSON attempt to
 * its store and its photo through RequirementAttempts, so every file must be claimed by a metadata
 * entry. directory is the shared gate for reading and writing: store names must match the pattern,
 * and folders must not resolve elsewhere.
 */
package com.jalritor.fieldservice.ui.jobs

import com.google.gson.Gson
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.UUID

object RequirementTransfer {
    private const val prefix = "service_checks_"
    /**
     * A store name is the prefix plus 64 lowercase hex characters, and the hex part alone becomes
     * the folder name.
     */
    private val storePattern = Regex("${prefix}[a-f0-9]{64}")
    /**
     * File names are 36 characters of hex and hyphens, ending in .json or .png.
     */
    private val filePattern = Regex("[a-f0-9-]{36}\\.(json|png)")
    private const val MAX_TOTAL_BYTES = 8L * 1024 * 1024

    fun allowed(name: String) = storePattern.matches(name)

    private fun directory(root: File, store: String): File {
        require(allowed(store)) { "Invalid service-check store." }
        val parent = File(root.canonicalFile, "service-requirements")
        val directory = File(parent, store.removePrefix(prefix))
        // A canonical path that differs from the absolute path means the parent or store folder
        // resolves somewhere else, for example through a symbolic link, so the store is refused.
        require(
            parent.canonicalFile == parent.absoluteFile &&
                directory.canonicalFile == directory.absoluteFile,
        ) { "Linked service-check folders cannot be transferred." }
        return directory
    }
    fun names(root: File): Set<String> {
        val parent = File(root.canonicalFile, "service-requirements")
        if (!parent.exists()) return emptySet()
        require(parent.canonicalFile == parent.absoluteFile && parent.isDirectory) { "Invalid service-check folder." }
        // Any entry that is not a hex-named folder fails the whole listing instead of being
        // skipped, and the prefix is added back to each folder name.
        return requireNotNull(parent.listFiles()).map {
            require(it.isDirectory && it.name.matches(Regex("[a-f0-9]{64}"))) {
                "Unrecognized saved service checks. Keep this app and request a review."
            }
            prefix + it.name
        }.toSet()
    }

    fun existing(root: File, stores: Set<String>): Map<String, Map<String, String>> {
        // The byte count is shared across all stores, so the cap applies to the whole transfer.
        var bytes = 0L
        return stores.associateWith { store ->
            val directory = directory(root, store)
            if (!directory.exists()) return@associateWith emptyMap()
            require(directory.isDirectory) { "Invalid service-check folder." }
            requireNotNull(directory.listFiles()).associate { file ->
                require(
                    file.isFile &&
                        file.canonicalFile == file.absoluteFile &&
                        file.name.matches(filePattern),
                ) { "Unrecognized saved service-check file. Keep this app and request a review." }
                // Each file's length is checked against the PNG cap or 32 KiB for JSON before it
                // is read.
                val limit = if (file.extension == "png") 3145728L else 32L * 1024
                require(file.length() <= limit) { "Saved service-check file is too large." }
                val value = if (file.extension == "png") {
                    Base64.getEncoder().encodeToString(file.readBytes())
                } else {
                    file.readText()
                }
                // This counts characters of the stored value, so a photo counts in its Base64
                // form, about four characters for every three bytes.
                bytes += value.length
                require(bytes <= MAX_TOTAL_BYTES) {
                    "Saved work is too large to transfer in one file. Keep this app and review pending submissions first."
                }
                file.name to value
            }
        }
    }

    fun snapshot(root: File, stores: Set<String> = names(root)): Map<String, Map<String, String>> =
        existing(root, stores).also(::validate)

    fun validate(work: Map<String, Map<String, String>>) {
        work.forEach { (storeName, files) ->
            require(allowed(storeName)) { "Invalid service-check store." }
            val metadata = files.filterKeys { it.endsWith(".json") }
            val accepted = mutableSetOf<String>()
            metadata.forEach { (name, rawAttempt) ->
                require(rawAttempt.length <= 32 * 1024 && name.matches(filePattern)) { "Invalid service-check metadata." }
                val attempt = Gson().fromJson(rawAttempt, RequirementAttempt::class.java)
                RequirementAttempts.validate(attempt, attempt.userId, attempt.server)
                // The file must be named requestId.json, and the store must equal the one derived
                // from the attempt's user and server. Only the folder name is compared, so the
                // File(".") root does not affect the result.
                require(
                    name == "${attempt.requestId}.json" &&
                        storeName == prefix + RequirementAttempts.directory(
                            File("."),
                            attempt.userId,
                            attempt.server,
                        ).name,
                ) { "Service-check identity does not match its saved location." }
                accepted += name
                if (attempt.kind == "PHOTO") {
                    val photoName = "${attempt.requestId}.png"
                    val encoded = requireNotNull(files[photoName]) {
                        "A pending service-check photo is missing. Keep the original app."
                    }
                    val bytes = Base64.getDecoder().decode(encoded)
                    // Re-encoding must reproduce the string exactly, so Base64 text that decodes
                    // to the same bytes but is written differently is rejected.
                    require(
                        bytes.size in 45..3145728 &&
                            Base64.getEncoder().encodeToString(bytes) == encoded &&
                            RequirementAttempts.digest(bytes) == attempt.sha256,
                    ) { "A pending service-check photo is damaged." }
                    accepted += photoName
                }
            }
            // A stray file, or a PNG with no PHOTO metadata, is not in accepted and fails the
            // store.
            require(files.keys == accepted) {
                "Unmatched service-check files cannot be transferred. Keep the original app and review them."
            }
        }
    }

    fun install(root: File, additions: Map<String, Map<String, String>>) {
        additions.forEach { (store, files) ->
            val directory = directory(root, store)
            if (!directory.exists()) check(directory.mkdirs()) { "Cannot create the service-check folder." }
            // Photos are written before their metadata files.
            files.entries.sortedBy { !it.key.endsWith(".png") }.forEach { (name, encoded) ->
                require(name.matches(filePattern)) { "Invalid service-check filename." }
                val bytes = if (name.endsWith(".png")) Base64.getDecoder().decode(encoded) else encoded.toByteArray()
                val destination = File(directory, name)
                // An identical existing file is skipped, so repeating an install writes nothing
                // new, while differing content stops the install.
                if (destination.exists()) {
                    check(destination.readBytes().contentEquals(bytes)) {
                        "Saved service check changed during import. Keep both files."
                    }
                    return@forEach
                }
                // Write to a synced temp file first, then move it into place.
                val temp = File(root, ".mmes-transfer-${UUID.randomUUID()}.tmp")
                try {
                    temp.outputStream().use { it.write(bytes); it.fd.sync() }
                    // Without options, Files.move throws if the destination already exists. Once a
                    // move succeeds, the delete in finally finds no temp file.
                    Files.move(temp.toPath(), destination.toPath())
                } finally {
                    temp.delete()
                }
            }
        }
    }
}
