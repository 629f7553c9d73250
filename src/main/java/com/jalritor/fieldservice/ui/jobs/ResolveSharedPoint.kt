package com.jalritor.fieldservice.ui.jobs

import android.content.Context

// Resolves only the shared link; no typed site address is given.
private suspend fun resolveSharedPoint(
    context: Context,
    url: String,
    lookupAddress: suspend (Context, String) -> List<SiteAddressMatch>
): SiteAddressMatch =
    resolveJobSite(
        context = context,
        siteAddress = "",
        mapsLocation = url,
        lookupSite = lookupAddress
    )
