/*
 * Exposes resolveSiteAddress as a suspend function value for lookup parameters.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.Context

internal val CreateJobSiteLookup:
    suspend (Context, String) -> List<SiteAddressMatch> = { context, address ->
    resolveSiteAddress(context, address)
}
