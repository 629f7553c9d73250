package com.jalritor.fieldservice.ui.jobs

import android.content.Context

/**
 * Saves the attempt and its proof under this context's attempt directory.
 */
internal fun saveRequirementAttempt(
    context: Context, attempt: RequirementAttempt, proof: ByteArray
) = RequirementAttempts.save(RequirementAttempts.root(context), attempt, proof)
