/*
 * Resolves an address and maps string into a site match through resolveJobSite, limited to 25
 * seconds.
 */
package com.jalritor.fieldservice.ui.login

import android.content.Context

import com.jalritor.fieldservice.ui.jobs.SiteAddressMatch
import com.jalritor.fieldservice.ui.jobs.resolveJobSite

import kotlinx.coroutines.withTimeout

internal suspend fun officeSiteLookup(
    context: Context,
    address: String,
    maps: String
): SiteAddressMatch = withTimeout(25_000) {
    // When the limit passes, withTimeout cancels this call and throws TimeoutCancellationException
    // to the caller.
    resolveJobSite(context, address, maps)
}
