/*
 * Shows the signed-in user's account page with their name, employee id, role label, a message that
 * depends on their role, and password and sign-out controls. For the MARKETING_TELECALLER role it
 * also offers office tools and notification controls. Picking a tool stores it in state, and while
 * a tool is open the embedded tool view replaces the whole page until its close callback clears
 * it.
 */
package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.jobs.jobLabel
import com.jalritor.fieldservice.ui.todayjobs.NotificationControls

@Composable
fun AccountAccessScreen(onLogout: () -> Unit) {
    val currentUser = RetrofitClient.currentUser
    // Keyed on the user's id, so when a different user signs in, any open tool is reset to none.
    var activeTool by remember(currentUser?.id) { mutableStateOf<OfficeTool?>(null) }
    activeTool?.let { tool ->
        OfficeEmbedded(tool, onClose = { activeTool = null })
        // Returning here skips the account column, so only the embedded tool is drawn.
        return
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("MMES account", style = MaterialTheme.typography.headlineMedium)
        Text(currentUser?.fullName.orEmpty())
        // With no current user this line shows an empty string.
        Text(currentUser?.let { "${it.employeeId} · ${jobLabel(it.role)}" }.orEmpty())
        Text(
            if (currentUser?.role == "MARKETING_TELECALLER")
                "Open your office tools to manage leads, follow-ups and service requests using this login."
            else
                "Your account does not include field-service job access. Contact your CEO if your assigned role is incorrect."
        )
        // Uses the same role check as the message above, so other roles see only the password and
        // sign-out controls.
        if (currentUser?.role == "MARKETING_TELECALLER") {
            OfficeWorkspace { activeTool = it }
            NotificationControls()
        }
        PasswordControls(onLogout)
        // The label is the shared singleton: a capture-free lambda here would clash with that class name.
        OutlinedButton(onClick = onLogout, content = AccountAccessScreenLabels.signOutButton)
    }
}
