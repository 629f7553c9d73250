package com.jalritor.fieldservice

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalritor.fieldservice.network.RetrofitClient
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Runtime permission for local-network connections from Android 17 (API 37). */
private const val LOCAL_NETWORK_PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

/** Servers (scheme://host:port) the user allowed on this phone; loaded by [installLocalNetworkAccess]. */
private var allowedLocalServers by mutableStateOf(emptySet<String>())

private fun localAccessPrefs(context: Context) = context.getSharedPreferences("local_network", Context.MODE_PRIVATE)

private fun origin(url: String): String? = url.trim().toHttpUrlOrNull()?.let { "${it.scheme}://${it.host}:${it.port}" }

/**
 * Private, link-local and unique-local addresses and `.local` names are on the local network;
 * loopback is not. Only literal addresses are examined, so no name lookup happens here.
 */
private fun localNetworkHost(url: String): Boolean {
    val host = url.trim().toHttpUrlOrNull()?.host ?: return false
    if (host.endsWith(".local", ignoreCase = true)) return true
    if (!host.contains(':') && host.any { it.isLetter() }) return false
    val address = runCatching { InetAddress.getByName(host) }.getOrNull() ?: return false
    return address.isSiteLocalAddress || address.isLinkLocalAddress ||
        (address is Inet6Address && (address.address[0].toInt() and 0xfe) == 0xfc)
}

/** True when [url] is not on the local network, or the user has allowed local access to it. */
fun configuredLocalServer(url: String): Boolean = !localNetworkHost(url) || origin(url) in allowedLocalServers

/** Loads the allowed servers and makes every request check them. */
fun installLocalNetworkAccess(context: Context) {
    allowedLocalServers = localAccessPrefs(context).getStringSet("allowed", emptySet()).orEmpty()
    RetrofitClient.localAccessAllowed = { configuredLocalServer(it) }
}

private fun allowLocalServer(context: Context, url: String) {
    val server = origin(url) ?: return
    val allowed = localAccessPrefs(context).getStringSet("allowed", emptySet()).orEmpty() + server
    localAccessPrefs(context).edit().putStringSet("allowed", allowed).commit()
    installLocalNetworkAccess(context)
}

/**
 * Asks to allow connections to the local-network server [url]; shows nothing for a server that
 * needs no permission. On Android 17+ the system permission is requested too; when it is refused and
 * [offerSettings] is set, the app's permission settings are offered.
 */
@Composable
fun LocalNetworkAccessNotice(url: String, offerSettings: Boolean, onAllowed: () -> Unit) {
    val context = LocalContext.current
    var denied by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        if (granted) {
            allowLocalServer(context, url)
            onAllowed()
        }
    }
    if (configuredLocalServer(url)) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("This server is on your local network. Allow MMES to connect to it from this phone.")
        Button(
            onClick = {
                if (Build.VERSION.SDK_INT >= 37 &&
                    ContextCompat.checkSelfPermission(context, LOCAL_NETWORK_PERMISSION) != PackageManager.PERMISSION_GRANTED
                ) {
                    launcher.launch(LOCAL_NETWORK_PERMISSION)
                } else {
                    allowLocalServer(context, url)
                    onAllowed()
                }
            },
            content = LocalNetworkAccessLabels.allowLocalServerAccessButton,
        )
        if (offerSettings && denied) {
            Text("Local network access was refused. Allow it in the app permissions, then try again.")
            OutlinedButton(
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)),
                        )
                    }
                },
                content = LocalNetworkAccessLabels.openAppPermissionsButton,
            )
        }
    }
}
