/*
 * Shows a full-screen dialog where the user picks a client site by searching an address, using the
 * phone's location or moving a map pin. The map is a bundled HTML page in a WebView. Kotlin moves
 * the pin by calling the page's setSitePin function, and the page reports each pin move back
 * through the SitePin interface. Those reports update the shared ready and selected state, which
 * gates the "Use this pin" button. Network access from the page is limited to the bundled page and
 * OpenStreetMap tiles.
 */
package com.jalritor.fieldservice.ui.jobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalritor.fieldservice.network.captureStatusLocation
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Accepts a pin only when both coordinates are finite, latitude is within ±85, longitude is within
 * ±180, zoom is 16 to 19 inclusive and the page says tiles have loaded. For example, (51.5, -0.12,
 * 17, true) passes, while the same point at zoom 15 fails.
 */
fun validSelectedSite(latitude: Double, longitude: Double, zoom: Int, tilesLoaded: Boolean): Boolean =
    latitude.isFinite() && longitude.isFinite() && latitude in -85.0..85.0 &&
        longitude in -180.0..180.0 && zoom in 16..19 && tilesLoaded

@Composable
fun SitePinPicker(
    initial: SiteAddressMatch?,
    address: String,
    onDismiss: () -> Unit,
    onSelected: (SiteAddressMatch) -> Unit,
    lookup: suspend (Context, String) -> List<SiteAddressMatch> = ::resolveSiteAddress,
) {
    // Every piece of state below is remembered for the life of the dialog. The map callbacks and
    // coroutines write to it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf(address) }
    var status by remember { mutableStateOf("Search a nearby address, or move and zoom the map to the exact client site.") }
    var results by remember { mutableStateOf<List<SiteAddressMatch>>(emptyList()) }
    var selected by remember { mutableStateOf<SiteAddressMatch?>(null) }
    // True only while the page's last report passed validSelectedSite. It is the main gate on "Use
    // this pin".
    var ready by remember { mutableStateOf(false) }
    // Shared by search and phone location so that only one of them runs at a time. It also
    // disables the confirm button while a lookup is in progress.
    var busy by remember { mutableStateOf(false) }
    // Set by the AndroidView factory and cleared on release. While it is null, center is a no-op.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // Clears ready first, so a stale selection cannot be confirmed until the page reports the new
    // pin position through SitePin.changed.
    fun center(match: SiteAddressMatch) {
        ready = false
        webView?.evaluateJavascript("setSitePin(${match.latitude},${match.longitude})", null)
        status = "Check the pin is on the client building or entrance, then use this pin."
    }

    // The busy check stops a second capture if permission results arrive while one is already
    // running.
    fun phoneLocation() {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val capture = captureStatusLocation(context)
                // Rejects mock locations and fixes worse than 50 m. A 30 m fix is used, and a 60 m
                // fix fails with the message below, which the catch shows as the status.
                require(!capture.isMock && capture.accuracyMeters <= 50.0) {
                    "Phone location is not accurate enough yet. Move near clear sky or place the pin manually."
                }
                center(SiteAddressMatch("Selected client site", capture.latitude, capture.longitude))
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // Cancellation is rethrown above so that leaving the composition stops the
                // coroutine. Any other failure is shown as the status, with a fallback text when
                // it has no message.
                status = error.message ?: "Phone location unavailable. Position the map pin instead."
            } finally { busy = false }
        }
    }

    // Only a granted fine-location permission starts a capture. A coarse-only grant is treated
    // like a refusal.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            phoneLocation()
        } else status = "Location permission was not granted. You can still position the map pin."
    }

    // Turning off the platform default width lets the map dialog fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Choose client site", style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Address") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // A lookup that takes longer than 12 seconds yields null. orEmpty
                                // turns that into the same "not found" path as an empty result.
                                val matches = withTimeoutOrNull(12_000) { lookup(context, query) }.orEmpty()
                                results = matches
                                status = if (matches.isEmpty()) "Address not found. Move the map or use phone location when at the client site." else "Choose a result, then adjust the pin."
                            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                                status = "Address lookup unavailable. You can still move the map to the site."
                            } finally { busy = false }
                        }
                    }, enabled = !busy) { Text("Search") }
                    OutlinedButton(onClick = {
                        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }, enabled = !busy) { Text("Use phone") }
                }
                // At most the first three matches are offered. Choosing one clears the list and
                // moves the pin, which also resets ready until the page confirms.
                results.take(3).forEach { item ->
                    TextButton(onClick = { results = emptyList(); center(item) }) {
                        Text(item.label, maxLines = 2)
                    }
                }
                Text(status, style = MaterialTheme.typography.bodySmall)
                AndroidView(
                    factory = { viewContext ->
                        WebView(viewContext).apply {
                            // Stored so that center and onRelease can reach this WebView from
                            // outside the factory.
                            webView = this
                            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                            setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
                            settings.javaScriptEnabled = true
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.domStorageEnabled = false
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            settings.cacheMode = WebSettings.LOAD_DEFAULT
                            settings.userAgentString = "FieldService-Pilot/1.170 (https://203.0.113.10/)"
                            // Calls from the page arrive on a thread other than the UI thread, so
                            // post hands the state writes to the view's UI thread. ready and
                            // selected are always written together, so selected is null whenever
                            // ready is false.
                            addJavascriptInterface(object {
                                @JavascriptInterface fun changed(lat: Double, lon: Double, zoom: Int, tilesLoaded: Boolean) {
                                    post {
                                        val accepted = validSelectedSite(lat, lon, zoom, tilesLoaded)
                                        ready = accepted
                                        selected = if (accepted) SiteAddressMatch("Selected client site", lat, lon) else null
                                    }
                                }
                            }, "SitePin")
                            webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                    if (request.url.toString() == "https://www.openstreetmap.org/copyright") {
                                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                                    }
                                    return true
                                }
                                // Only the bundled page and OpenStreetMap tiles load; anything else gets an empty response.
                                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                                    val uri = request.url
                                    // The page URL is answered from the app's own assets, so
                                    // loadUrl below never reaches the network.
                                    if (uri.toString() == "https://appassets.androidplatform.net/site-pin.html") {
                                        return WebResourceResponse("text/html", "UTF-8", context.assets.open("site-pin.html"))
                                    }
                                    // A port of -1 means the URL gave no explicit port. A path
                                    // such as /17/65432/43567.png matches the pattern, and
                                    // returning null lets the WebView fetch that tile normally.
                                    val validOsmTile = uri.scheme == "https" && uri.host == "tile.openstreetmap.org" &&
                                        (uri.port == -1 || uri.port == 443) &&
                                        Regex("""/\d{1,2}/\d{1,7}/\d{1,7}\.png""").matches(uri.path.orEmpty())
                                    return if (validOsmTile) null else WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
                                }
                                // Waits for the page to finish loading so that setSitePin exists
                                // before the initial match is centered.
                                override fun onPageFinished(view: WebView, url: String) {
                                    initial?.let { center(it) }
                                }
                            }
                            loadUrl("https://appassets.androidplatform.net/site-pin.html")
                        }
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    onRelease = { it.removeJavascriptInterface("SitePin"); it.stopLoading(); it.destroy(); webView = null },
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton(onClick = onDismiss) { Text("Cancel") }
                    // The button sends the last position that the page reported and
                    // validSelectedSite accepted. It does nothing if no position was accepted.
                    Button(onClick = { selected?.let(onSelected) }, enabled = ready && !busy) { Text("Use this pin") }
                }
            }
        }
    }
}
