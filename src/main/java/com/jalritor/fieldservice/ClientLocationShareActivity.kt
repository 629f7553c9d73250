/*
 * Turns a location shared into the app into the start of a new job. onCreate restores the server
 * address and, when no account is in memory, the saved session. It then parses the launching
 * intent once and composes a screen whose text and buttons depend on whether a location was found
 * and whether the role is CEO or TEAM_LEAD. The Add job button re-reads the account, offers the
 * location to ClientLocationInbox, brings MainActivity forward and closes this screen.
 */
package com.jalritor.fieldservice

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.ui.jobs.ClientLocationInbox
import com.jalritor.fieldservice.ui.theme.MMESFieldServiceTheme

/**
 * Receives a shared client location and, for CEO and Team Lead users, hands it to the
 * Add job flow in [MainActivity].
 */
class ClientLocationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A cold launch from the share sheet may not have the server address or session yet,
        // so restore both before checking the account. Failures are ignored.
        runCatching {
            // A missing url key yields null, so configure is not called.
            val base = getSharedPreferences("connection", MODE_PRIVATE).getString("url", null)
            if (base != null) RetrofitClient.configure(base)
        }
        // Restore runs only when account() returns null, and it runs before setContent, so the
        // account() reads made while composing can see the restored session.
        if (BackgroundJobSync.account() == null) SessionStore.restore(this)
        // Parsed once from the intent that created the activity; null means no usable location,
        // which hides the Add job button.
        val latLng = incomingClientLocation(intent)
        setContent {
            MMESFieldServiceTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.safeDrawingPadding().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "Client location for a new job",
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        val account = BackgroundJobSync.account()
                        // A missing account gives a null role, and null is not in the list, so a
                        // signed-out user gets false, the sign-in message and the Open workspace
                        // button.
                        val canSeedJob = account?.user?.role in listOf("CEO", "TEAM_LEAD")
                        Text(
                            when {
                                // The branches are checked in order, so a missing location wins: a
                                // signed-out user who shares text with no location sees the share
                                // instructions, not the sign-in prompt.
                                latLng == null -> "Share one Google Maps place or dropped pin. " +
                                    "In WhatsApp, open the forwarded location in Maps, then Share → MMES Pilot."
                                !canSeedJob -> "Sign in as CEO or Team Lead, then share the client location again."
                                else -> "Open Add job and review the exact client pin. " +
                                    "Existing customer details and saved drafts will not be replaced without your confirmation. " +
                                    "Nothing is submitted automatically."
                            },
                        )
                        // Only CEO and Team Lead users get the Add job button.
                        if (latLng != null && canSeedJob) {
                            Button(onClick = {
                                // Check the account again at tap time rather than relying on the
                                // one read when the screen was composed.
                                val freshAccount = BackgroundJobSync.account()
                                if (freshAccount != null && freshAccount.user.role in listOf("CEO", "TEAM_LEAD")) {
                                    // The location is offered with the user id and server of the
                                    // account read at tap time; if that check fails, the tap does
                                    // nothing and the screen stays open.
                                    ClientLocationInbox.offer(
                                        latLng,
                                        freshAccount.user.id,
                                        freshAccount.server,
                                    )
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in
                                    // the task, removing activities above it and delivering this
                                    // intent to onNewIntent instead of creating a second instance.
                                    startActivity(
                                        Intent(this@ClientLocationActivity, MainActivity::class.java)
                                            .addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
                                            ),
                                    )
                                    finish()
                                }
                            }) { Text("Open Add job and select location") }
                        }
                        // With a location and a CEO or Team Lead, only Add job and Close show;
                        // with no location and such a role, only Close shows.
                        if (!canSeedJob) {
                            OutlinedButton(onClick = {
                                startActivity(Intent(this@ClientLocationActivity, MainActivity::class.java))
                                finish()
                            }) { Text("Open workspace") }
                        }
                        TextButton(onClick = { finish() }) { Text("Close") }
                    }
                }
            }
        }
    }
}
