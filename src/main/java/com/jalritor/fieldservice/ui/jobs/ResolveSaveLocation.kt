/*
 * Resolves the job site to save from the current address and maps link fields. Both are trimmed
 * first, so surrounding whitespace does not reach resolveJobSite.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun resolveSaveLocation(
    context: Context,
    lookupAddress: suspend (Context, String) -> List<SiteAddressMatch>,
    addressState: MutableState<String>,
    mapsLinkState: MutableState<String>
): SiteAddressMatch =
    resolveJobSite(
        context,
        addressState.value.trim(),
        mapsLinkState.value.trim(),
        lookupAddress
    )
