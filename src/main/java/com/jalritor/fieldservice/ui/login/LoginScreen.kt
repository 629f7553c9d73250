package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.LoginRequest
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SessionPersistenceException
import com.jalritor.fieldservice.network.SessionStore
import com.jalritor.fieldservice.ui.jobs.jobError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Signs in against RetrofitClient.baseUrl. AppNavigation re-keys on the signed-in account, so a
 * successful sign-in needs no navigation here. Every lambda captures state, so the only
 * capture-free ones are the shared labels in LoginScreenContent.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, statusMessage: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var employeeId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showServer by remember { mutableStateOf(false) }
    var showTransfer by remember { mutableStateOf(false) }
    val labels = LoginScreenContent
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(content = labels.header)
        item {
            OutlinedTextField(employeeId, { employeeId = it }, Modifier.fillMaxWidth(), enabled = !busy,
                label = labels.employeeIdLabel, singleLine = true)
        }
        item {
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy,
                label = labels.passwordLabel, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
        }
        item {
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            val response = RetrofitClient.apiService.login(LoginRequest(employeeId.trim(), password))
                            val token = response.token
                            val user = response.user
                            if (response.status != "OK" || token == null || user == null) {
                                error = response.message ?: "Sign in failed. Check your employee ID and password."
                            } else {
                                RetrofitClient.authToken = token
                                RetrofitClient.currentUser = user
                                try {
                                    SessionStore.save(context)
                                } catch (failure: SessionPersistenceException) {
                                    // A login that cannot be kept is not started at all.
                                    RetrofitClient.authToken = null
                                    RetrofitClient.currentUser = null
                                    throw failure
                                }
                                password = ""
                                onLoginSuccess()
                            }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failure: SessionPersistenceException) {
                            error = failure.message
                        } catch (failure: Exception) {
                            error = jobError(failure)
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text(if (busy) "Signing in…" else "Sign in") }
        }
        statusMessage?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        item { OutlinedButton({ showServer = !showServer }, enabled = !busy, content = labels.serverConnectionButton) }
        if (showServer) item { ServerConnectionPanel(enabled = !busy, onSaved = { showServer = false }) }
        item { OutlinedButton({ showTransfer = !showTransfer }, enabled = !busy, content = labels.moveSavedWorkButton) }
        if (showTransfer) item(content = labels.workTransferPanel)
        item(content = labels.footer)
    }
}
