package com.jalritor.fieldservice

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.jalritor.fieldservice.navigation.AppNavigation
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.ui.theme.MMESFieldServiceTheme
import com.jalritor.fieldservice.ui.theme.NavigationBarProtection

/**
 * The launcher activity. A client location shared through [ClientLocationActivity] arrives in
 * ClientLocationInbox, which AppNavigation watches, so the intent itself carries nothing to read.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // As in ClientLocationActivity and JobSyncService: the saved server address first, then the
        // session, which is restored only when no account is in memory. Failures are ignored.
        runCatching {
            getSharedPreferences("connection", MODE_PRIVATE).getString("url", null)?.let { RetrofitClient.configure(it) }
        }
        if (BackgroundJobSync.account() == null) SessionStore.restore(this)
        installLocalNetworkAccess(this)
        StaffNotifications.register(this)
        setContent {
            MMESFieldServiceTheme {
                Surface(Modifier.fillMaxSize()) {
                    Box(Modifier.safeDrawingPadding()) { AppNavigation() }
                    // Drawn last, over the content, in the navigation bar's insets.
                    NavigationBarProtection()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }
}
