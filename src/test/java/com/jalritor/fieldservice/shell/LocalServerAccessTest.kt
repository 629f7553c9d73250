/*
 * Checks that the app will not contact a server at a private network address until the user allows
 * it in the connection panel, and that each allowance covers only its own server. The test clears
 * stored grants and installs the access check. It aims RetrofitClient at a local address and
 * expects the health call to be refused. After a click in the panel, the address counts as
 * allowed, and a second install keeps that one server allowed while another stays blocked.
 */
package com.jalritor.fieldservice.shell

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalritor.fieldservice.TestSupport
import com.jalritor.fieldservice.configuredLocalServer
import com.jalritor.fieldservice.installLocalNetworkAccess
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.login.ServerConnectionPanel
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A server on the local network is reached only after the user allows it. */
@RunWith(RobolectricTestRunner::class)
class LocalServerAccessTest {
    @get:Rule val compose = createComposeRule()

    @Test fun localServerIsBlockedUntilAllowedInTheConnectionPanel() {
        val context = TestSupport.context
        // Starts with empty local_network preferences; commit writes synchronously, so the clear
        // is done before the next line installs the check.
        context.getSharedPreferences("local_network", Context.MODE_PRIVATE).edit().clear().commit()
        installLocalNetworkAccess(context)
        val local = "http://192.168.1.20:8080/"
        RetrofitClient.configure(local)
        // Public and loopback addresses need nothing.
        assertTrue(configuredLocalServer("https://203.0.113.10/") && configuredLocalServer("http://127.0.0.1:8089/"))
        // The refusal comes back as a thrown exception from the suspend call, which runCatching
        // captures, rather than as an HTTP response.
        val refused = runCatching { runBlocking { RetrofitClient.serviceFor(local).checkHealth() } }.exceptionOrNull()
        assertTrue(refused is IOException)
        assertEquals("Allow local server access in MMES before connecting.", refused!!.message)

        compose.setContent { ServerConnectionPanel() }
        compose.onNodeWithText("Allow local server access").performClick()
        compose.onNodeWithText("Local server access allowed. Check the connection again.").assertExists()
        compose.onNodeWithText("Allow local server access").assertDoesNotExist()
        // The allowance covers paths under the base URL, for example the health endpoint at local
        // plus api/health.
        assertTrue(RetrofitClient.localAccessAllowed("${local}api/health"))
        // Another local server still needs its own permission, also after a restart.
        installLocalNetworkAccess(context)
        assertFalse(configuredLocalServer("http://10.0.0.5/"))
        assertTrue(configuredLocalServer(local))
        // localAccessAllowed is shared, replaceable state; this leaves it returning true for every
        // URL once the test ends.
        RetrofitClient.localAccessAllowed = { true }
    }
}
