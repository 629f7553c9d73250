/*
 * Lets the user enter a server address, test it, and keep it for sign in. The panel holds the
 * typed URL, a checking flag and a status message in remembered state. The check button normalizes
 * the URL and runs the injectable check in a coroutine, then turns the response or failure into a
 * message. The save button hands the normalized address to the injected save, or to
 * saveServerConnection, which writes it to shared preferences and then reconfigures
 * RetrofitClient.
 */
package com.jalritor.fieldservice.ui.login

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.LocalNetworkAccessNotice
import com.jalritor.fieldservice.configuredLocalServer
import com.jalritor.fieldservice.network.HealthResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.normalizeServerUrl
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.concurrent.CancellationException

/**
 * The value is normalized first, so the stored address matches the one given to
 * RetrofitClient.configure.
 */
internal fun saveServerConnection(context: Context, url: String) {
    val normalized = normalizeServerUrl(url)
    val preferences = context.getSharedPreferences("connection", Context.MODE_PRIVATE)
    val previous = preferences.getString("url", null)
    // commit writes synchronously and returns false on failure; error then throws
    // IllegalStateException, so configure is reached only after a successful write.
    if (!preferences.edit().putString("url", normalized).commit()) {
        // Restore the previous address if the write failed.
        preferences.edit().putString("url", previous).commit()
        error("Could not save the server address. Please retry.")
    }
    RetrofitClient.configure(normalized)
}

@Composable
fun ServerConnectionPanel(
    enabled: Boolean = true,
    onSaved: () -> Unit = {},
    check: suspend (String) -> HealthResponse = { url ->
        RetrofitClient.serviceFor(url).checkHealth()
    },
    save: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    // Seeded once from RetrofitClient.baseUrl; later changes to baseUrl do not update the text
    // field.
    var url by remember { mutableStateOf(RetrofitClient.baseUrl) }
    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The condition tests the saved base URL, while the notice is given the typed url.
        if (!configuredLocalServer(RetrofitClient.baseUrl)) {
            LocalNetworkAccessNotice(url, true, {
                message = "Local server access allowed. Check the connection again."
            })
        }
        Text("Check the MMES server and database connection before signing in.")
        OutlinedTextField(url, {
            url = it
            // Clearing the message on each edit keeps a result for the old address from showing
            // beside a new one.
            message = null
        }, label = { Text("Server URL") }, singleLine = true, enabled = enabled && !checking)
        OutlinedButton(
            onClick = {
                checking = true
                message = null
                scope.launch {
                    // The try expression's value becomes the message; an IllegalArgumentException
                    // without a message clears it to null.
                    message = try {
                        val response = check(normalizeServerUrl(url))
                        when {
                            // The application name is checked first, so a foreign service
                            // answering OK is still reported as the wrong address.
                            response.application != "MMES Field Service" -> "This address did not identify itself as the MMES server. Check the address."
                            response.status == "OK" && response.database == "Connected" -> "MMES server and database are reachable. Save this address to use it."
                            else -> "The MMES server is not ready. Ask your administrator to check the server and database."
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so a cancelled check ends silently instead of
                        // showing the generic failure text.
                        throw error
                    } catch (error: IllegalArgumentException) {
                        error.message
                    } catch (error: HttpException) {
                        if (error.code() == 404) "MMES was not found at this address. Check the server URL." else "The server returned an error. Ask your administrator to check it."
                    } catch (error: Exception) {
                        "Could not reach the server. Check your connection and make sure the backend computer is reachable."
                    } finally {
                        // This runs on success, failure and cancellation, so the controls are
                        // always re-enabled.
                        checking = false
                    }
                }
            },
            enabled = enabled && !checking
        ) { Text(if (checking) "Checking connection…" else "Check connection") }
        TextButton(
            onClick = {
                try {
                    val normalized = normalizeServerUrl(url)
                    // save?.invoke yields null only when save is null, so the default saver runs
                    // only in that case.
                    save?.invoke(normalized) ?: saveServerConnection(context, normalized)
                    // Reached only if saving did not throw.
                    onSaved()
                } catch (error: Exception) {
                    // Exceptions without a message fall back to this fixed text.
                    message = error.message ?: "Could not save the server address."
                }
            },
            enabled = enabled && !checking
        ) { Text("Save for sign in") }
        message?.let { Text(it) }
    }
}
