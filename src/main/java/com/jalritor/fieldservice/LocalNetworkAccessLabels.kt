/*
 * Holds Compose labels for local server access buttons. Each is a RowScope lambda that shows one
 * Text, for use as a button's content.
 */
package com.jalritor.fieldservice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object LocalNetworkAccessLabels {
    internal val allowLocalServerAccessButton: @Composable RowScope.() -> Unit = {
        Text("Allow local server access")
    }

    internal val openAppPermissionsButton: @Composable RowScope.() -> Unit = {
        Text("Open app permissions")
    }
}
