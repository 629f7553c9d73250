/*
 * Gathers the app's saved work from shared-preference files and requirement storage into the
 * codec's map form, and writes imported work back. snapshot either scans shared_prefs or uses the
 * given names, and it merges requirement stores through RequirementTransfer. importWork requires a
 * signed-out state and reads the current work for the incoming names. It asks the codec for
 * additions, installs requirement stores, and then commits each preference store.
 */
package com.jalritor.fieldservice.network

import android.content.Context
import com.jalritor.fieldservice.ui.jobs.RequirementAttempts
import com.jalritor.fieldservice.ui.jobs.RequirementTransfer
import java.io.File

object WorkTransferStore {

    fun snapshot(
        context: Context,
        names: Set<String>? = null
    ): Map<String, Map<String, String>> {
        val requirementRoot = RequirementAttempts.root(context)
        // Without names, preference stores come from allowed XML files in shared_prefs, leaving
        // out requirement names, which RequirementTransfer.names supplies instead.
        val selected = (names ?: File(
            context.applicationInfo.dataDir,
            "shared_prefs"
        ).listFiles().orEmpty().filter { it.extension == "xml" }
            .map(File::nameWithoutExtension).filter(WorkTransferCodec::allowed)
            .filterNot(RequirementTransfer::allowed)
            .toSet() + RequirementTransfer.names(requirementRoot))
        // Explicitly passed names must pass the same allow check.
        require(selected.all(WorkTransferCodec::allowed))

        val preferences = selected.filterNot(RequirementTransfer::allowed).associateWith { name ->
            context.getSharedPreferences(name, Context.MODE_PRIVATE).all.mapValues { (_, value) ->
                value as? String ?: throw IllegalArgumentException(
                    "Unsupported saved work. Keep the existing app and contact your administrator."
                )
            }
        }
        val protected = RequirementTransfer.snapshot(
            requirementRoot,
            selected.filter(RequirementTransfer::allowed).toSet()
        )
        val work = preferences + protected
        WorkTransferCodec.validate(work)
        return work
    }

    /**
     * Synchronized so that two imports cannot both compute additions against the same state.
     */
    @Synchronized
    fun importWork(context: Context, work: Map<String, Map<String, String>>): Int {
        check(RetrofitClient.currentUser == null && RetrofitClient.authToken == null) {
            "Sign out before importing saved work."
        }
        WorkTransferCodec.validate(work)
        val requirementRoot = RequirementAttempts.root(context)
        val protectedNames = work.keys.filter(RequirementTransfer::allowed).toSet()
        // Only stores named in the incoming work are read, so conflicts are checked store by
        // store.
        val existing = snapshot(context, work.keys - protectedNames) +
            RequirementTransfer.existing(requirementRoot, protectedNames)
        val additions = WorkTransferCodec.additions(existing, work)
        RequirementTransfer.install(
            requirementRoot,
            additions.filterKeys(RequirementTransfer::allowed)
        )
        additions.filterKeys { !RequirementTransfer.allowed(it) }
            .forEach { (name, values) ->
                if (values.isEmpty()) return@forEach
                val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                values.forEach(editor::putString)
                // Synchronous commit so a failed write aborts the import.
                check(editor.commit()) {
                    "Import could not finish. Keep the transfer file and retry before signing in; existing work is preserved."
                }
            }
        // Count of newly added keys; this is 0 when every record already existed.
        return additions.values.sumOf { it.size }
    }
}
