/*
 * Runs the user management screen, keeping all of its state in remembered values inside one
 * composable. The nested reload() fetches the employee list and the skill options with the saved
 * bearer token. The list is filtered by the search text and drawn row by row through
 * UserDirectoryItem, whose Select button writes the shared selected state. A selected employee
 * gets a card that opens the status dialog. Both dialogs hand their state objects to request
 * helpers, and any setup link they report lands in setupLink, which opens a share dialog.
 */
package com.jalritor.fieldservice.ui.users

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SkillOption
import com.jalritor.fieldservice.network.UserAccount
import com.jalritor.fieldservice.ui.jobs.jobError
import com.jalritor.fieldservice.ui.jobs.jobLabel
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** CEO user management: employee list and search, add employee, status change and setup links. */
@Composable
fun UserDirectoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // With nobody signed in this is empty, and since UserDirectoryItem offers Select only when the
    // role equals "CEO", no row then gets a Select button.
    val viewerRole = RetrofitClient.currentUser?.role.orEmpty()
    val scope = rememberCoroutineScope()
    var users by remember { mutableStateOf<List<UserAccount>>(emptyList()) }
    var skills by remember { mutableStateOf<List<SkillOption>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    // Kept as a state object rather than a delegate because the same object goes to
    // UserDirectoryItem, which writes it from a row, while this screen reads it for the card and
    // the status dialog.
    val selected = remember { mutableStateOf<UserAccount?>(null) }
    var managing by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // busy, message and reason are state objects so they can be passed whole to the request
    // helpers below; busy disables the buttons and fields of both dialogs.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    // A non-null pair of server path and employee ID opens the share dialog at the end; setting it
    // back to null closes that dialog.
    var setupLink by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The add-employee form; its requestId is kept across retries and renewed after a creation.
    val name = remember { mutableStateOf("") }
    val role = remember { mutableStateOf("FIELD_TECHNICIAN") }
    val chosen = remember { mutableStateOf(setOf<String>()) }
    val mobile = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val addError = remember { mutableStateOf("") }
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Recomputed on every recomposition from the chosen role chip, so switching to a non-crew role
    // hides the skill checkboxes at once; chosen is not cleared by that switch.
    val crew = role.value in listOf("FIELD_TECHNICIAN", "HELPER")

    // Sets busy before launching so the buttons disable straight away. The two requests run one
    // after the other, so if the skill request fails, the new user list is already applied and
    // only the skills keep their old value. A successful reload never touches message, so the text
    // that the success callbacks set just before calling reload() stays on screen.
    fun reload() {
        busy.value = true
        scope.launch {
            try {
                val auth = "Bearer ${RetrofitClient.authToken}"
                users = RetrofitClient.apiService.users(auth).users.orEmpty()
                skills = RetrofitClient.apiService.capabilities(auth).skills.orEmpty()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine scope, which happens when this screen
                // leaves the composition, ends the coroutine instead of being shown as an error
                // message.
                throw e
            } catch (e: Exception) {
                message.value = jobError(e)
            } finally {
                // Runs after success, failure and cancellation alike, so busy cannot stay true
                // after a reload.
                busy.value = false
            }
        }
    }
    // Keyed on Unit, so the first load runs once when the screen enters the composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload() }
    val onSetupLink: (String, String) -> Unit = { path, employeeId -> setupLink = path to employeeId }

    // Case-insensitive substring match on the name or the employee ID, using the trimmed query;
    // for example " ft-0 " matches employee ID "FT-01". A query of only spaces is blank and shows
    // every user.
    val shown = users.filter {
        query.isBlank() || it.fullName.contains(query.trim(), true) || it.employeeId.contains(query.trim(), true)
    }
    // Rebuilt only when the filtered list or the viewer role changes, and the LazyColumn count
    // comes from the same shown list, so each index it passes points into the list the row reads
    // from.
    val row = remember(shown, viewerRole) { UserDirectoryItem(shown, viewerRole, selected) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                ProvideTextStyle(MaterialTheme.typography.headlineSmall, userManagementTitle)
            }
            TextButton(onClick = onBack, content = closeDirectoryButton)
        }
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = searchFieldLabel, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { reload() }, enabled = !busy.value, content = refreshEmployeesButton)
            Button(onClick = { addError.value = ""; adding = true }, enabled = !busy.value, content = addEmployeeButton)
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.primary)
        // Appears once a row's Select button stores a user; the manage button clears the reason
        // from any previous attempt before opening the dialog.
        selected.value?.let { user ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("${user.fullName} · ${user.employeeId}", style = MaterialTheme.typography.titleSmall)
                    OutlinedButton(onClick = { reason.value = ""; managing = true }, content = manageEmployeeButton)
                }
            }
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                shown.size,
                key = ItemKeyFunction({ (it as UserAccount).id }, shown),
                contentType = ItemContentTypeFunction(NullContentType, shown),
            ) { index -> row(this, index) }
        }
    }

    val user = selected.value
    if (managing && user != null) {
        // Same fallback as the list row: an explicit employment status wins, otherwise isActive
        // decides. With status null and isActive true, active is true and next is "INACTIVE". Any
        // explicit status other than "ACTIVE", such as "SUSPENDED", counts as inactive, so next is
        // "ACTIVE".
        val active = (user.employmentStatus ?: if (user.isActive) "ACTIVE" else "INACTIVE") == "ACTIVE"
        val next = if (active) "INACTIVE" else "ACTIVE"
        // Outside taps are ignored while busy, so the dialog cannot be dismissed while a status or
        // link request is running.
        AlertDialog(
            onDismissRequest = { if (!busy.value) managing = false },
            confirmButton = { TextButton(onClick = { managing = false }, enabled = !busy.value, content = closeDialogButton) },
            title = { Text("${user.fullName} · ${user.employeeId}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${jobLabel(user.role)} · ${jobLabel(if (active) "ACTIVE" else "INACTIVE")}")
                    // Input is cut to 500 characters as it is typed; the action button below stays
                    // disabled until the reason has some non-blank text.
                    OutlinedTextField(reason.value, { reason.value = it.take(500) }, enabled = !busy.value, label = reasonLabel)
                    Button(
                        onClick = {
                            busy.value = true
                            message.value = ""
                            scope.launch {
                                // The success callback closes the dialog, drops the selection,
                                // sets a confirmation built from next (the status being applied)
                                // and reloads the list.
                                changeEmployeeStatus(user, next, {
                                    managing = false
                                    selected.value = null
                                    message.value = "${user.fullName} is now ${jobLabel(next).lowercase()}."
                                    reload()
                                }, reason, message, busy)
                            }
                        },
                        enabled = !busy.value && reason.value.isNotBlank(),
                    ) { Text(if (active) "Deactivate employee" else "Reactivate employee") }
                    OutlinedButton(
                        onClick = {
                            busy.value = true
                            scope.launch { requestSetupLink(user, onSetupLink, message, busy) }
                        },
                        enabled = !busy.value,
                        content = generatePasswordLinkButton,
                    )
                    // The dialog covers the screen's own message line, so results and errors are
                    // repeated here.
                    if (message.value.isNotBlank()) Text(message.value)
                }
            },
        )
    }

    if (adding) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) adding = false },
            confirmButton = {
                Button(
                    onClick = {
                        busy.value = true
                        addError.value = ""
                        scope.launch {
                            // The create lambda reads the token when it runs, not when the dialog
                            // opened. On success the form is emptied except for role, which keeps
                            // the last chosen chip for the next employee; the button needs a
                            // non-blank name.
                            submitNewUser(
                                create = { RetrofitClient.apiService.createUser("Bearer ${RetrofitClient.authToken}", it) },
                                crew = crew,
                                requestId = requestId,
                                onCreated = {
                                    adding = false
                                    requestId = UUID.randomUUID().toString()
                                    name.value = ""; mobile.value = ""; email.value = ""; chosen.value = emptySet()
                                    message.value = "${it.fullName} added as ${it.employeeId}."
                                    reload()
                                },
                                name = name, role = role, chosen = chosen, mobile = mobile, email = email,
                                onSetupLink = onSetupLink, error = addError, busy = busy,
                            )
                        }
                    },
                    enabled = !busy.value && name.value.isNotBlank(),
                    content = addEmployeeButton,
                )
            },
            dismissButton = { TextButton(onClick = { adding = false }, enabled = !busy.value, content = cancelButton) },
            title = addEmployeeTitle,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, enabled = !busy.value, label = fullNameLabel)
                    // Only these four roles can be picked here. role starts at FIELD_TECHNICIAN, a
                    // crew role, so the skill list shows the first time the dialog opens.
                    listOf("TEAM_LEAD", "FIELD_TECHNICIAN", "HELPER", "MARKETING_TELECALLER").forEach { option ->
                        FilterChip(role.value == option, { role.value = option }, { Text(jobLabel(option)) }, enabled = !busy.value)
                    }
                    if (crew) skills.forEach { skill ->
                        Row {
                            // Adds or removes the skill id in an immutable set, so a checked skill
                            // appears only once and each toggle replaces the state value, which
                            // triggers recomposition.
                            Checkbox(skill.id in chosen.value, { chosen.value = if (it) chosen.value + skill.id else chosen.value - skill.id }, enabled = !busy.value)
                            Text(skill.name, Modifier.padding(top = 12.dp))
                        }
                    }
                    OutlinedTextField(mobile.value, { mobile.value = it }, enabled = !busy.value, label = mobileLabel)
                    OutlinedTextField(email.value, { email.value = it }, enabled = !busy.value, label = emailLabel)
                    if (addError.value.isNotBlank()) Text(addError.value, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }

    setupLink?.let { (path, employeeId) ->
        // The server returns a path; it is shown as a full address on the current server.
        val link = if (path.startsWith("http")) path else RetrofitClient.baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        // A path starting with http is used as given. Otherwise slashes are trimmed on both sides
        // of the join, so a base ending in "/" and a path starting with "/" meet at a single
        // slash. Sharing goes through the system chooser with FLAG_ACTIVITY_NEW_TASK, and
        // runCatching swallows any failure to start it; the dialog stays open either way.
        AlertDialog(
            onDismissRequest = { setupLink = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "MMES password setup for $employeeId: $link")
                        runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    },
                    content = shareLinkButton,
                )
            },
            dismissButton = { TextButton(onClick = { setupLink = null }, content = closeShareDialogButton) },
            title = { Text("Password setup link · $employeeId") },
            text = { Text(link) },
        )
    }
}
