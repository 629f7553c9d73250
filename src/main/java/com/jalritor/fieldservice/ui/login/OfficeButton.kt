package com.jalritor.fieldservice.ui.login

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.RetrofitClient

/**
 * "Open Office" entry point for the browser Office workspace.
 *
 * Opens the server's `/office/` page in the device's default browser, using the
 * server base URL from RetrofitClient.baseUrl.
 *
 * Only users with one of the office roles see this button.
 */
@Composable
fun OfficeButton() {
    // Roles that may see the Office button: CEO, team lead, telecaller.
    val officeRoles = listOf("CEO", "TEAM_LEAD", "MARKETING_TELECALLER")
    // With no signed-in user nothing is drawn; the button only appears after currentUser is set.
    val role = RetrofitClient.currentUser?.role ?: return
    if (role !in officeRoles) return

    // Read here because a CompositionLocal can't be read inside the onClick lambda.
    val context = LocalContext.current
    // Cleared at the start of each click, so a message from an earlier failure never stays after a
    // later success.
    var error by remember { mutableStateOf<String?>(null) }

    OutlinedButton(
        onClick = {
            error = null
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(RetrofitClient.baseUrl + "office/"))
                )
            } catch (e: Throwable) {
                // Opening failed (e.g. no browser available) — show a clear instruction instead.
                error = "Unable to open a browser. Open your MMES server address followed by /office/ in your browser."
            }
        },
        // The label object's lambda is the button content, so this file itself holds no
        // capture-free composable lambda (whose generated class would share the object's name).
        content = OfficeButtonLabels.openOfficeButton
    )
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
