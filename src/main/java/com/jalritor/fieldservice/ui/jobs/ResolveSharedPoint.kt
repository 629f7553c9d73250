package com.jalritor.fieldservice.ui.jobs

import android.content.Context

// Resolves only the shared link; no typed site address is given.
internal suspend fun resolveSharedPoint(
    context: Context,
    url: String,
    lookupAddress: suspend (Context, String) -> List<SiteAddressMatch>
): SiteAddressMatch =
    resolveJobSite(
        context = context,
        address = "",
        mapsLink = url,
        lookup = lookupAddress
    )
