package com.jalritor.fieldservice.ui.jobs

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.jalritor.fieldservice.network.CreateJobRequest
import com.jalritor.fieldservice.network.CreateJobResponse
import com.jalritor.fieldservice.network.JobDrafts
import com.jalritor.fieldservice.network.JobOptionsResponse
import com.jalritor.fieldservice.network.ManagerAttempt
import com.jalritor.fieldservice.network.ManagerAttempts
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.isDefiniteOfferingRejection
import com.jalritor.fieldservice.network.normalizeServerUrl
import com.jalritor.fieldservice.ui.jobs.CreateJobScreenLabels as Labels
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

@Composable
private fun CreateJobChoice(
    selected: String,
    choices: List<Pair<String, String>>,
    placeholder: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(choices.firstOrNull { it.first == selected }?.second ?: placeholder)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            choices.forEach { (id, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { expanded = false; onSelect(id) })
            }
        }
    }
}

/** Reason a 409 carries, read without consuming the body that jobError reads afterwards. */
private fun HttpException.reason(): String? = runCatching {
    JSONObject(response()?.errorBody()?.source()?.peek()?.readUtf8() ?: "{}").optString("reason").takeIf(String::isNotBlank)
}.getOrNull()

@Composable
fun CreateJobScreen(
    onNavigateBack: () -> Unit,
    onJobCreated: () -> Unit,
    pendingClientLocation: PendingClientLocation?,
    onClientLocationApplied: (String) -> Unit,
    lookupAddress: suspend (Context, String) -> List<SiteAddressMatch> = CreateJobSiteLookup,
    create: suspend (CreateJobRequest) -> CreateJobResponse = ::sendCreateJob,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val user = RetrofitClient.currentUser
    val owner = user?.id.orEmpty()
    val server = normalizeServerUrl(RetrofitClient.baseUrl)
    val canCreate = user?.role in listOf("CEO", "TEAM_LEAD")
    if (!canCreate) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Only CEO and Team Lead accounts can create jobs.")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onNavigateBack, content = Labels.backButton)
                    TextButton(onClick = onJobCreated, content = Labels.viewJobsButton)
                }
            }
        }
        return
    }
    // One saved form per user and server.
    val draftOwner = "$owner:create"
    val draft = remember(draftOwner, server) { JobDrafts.load(context, draftOwner, server) }
    val customerName = rememberSaveable { mutableStateOf(draft["customerName"].orEmpty()) }
    val customerMobile = rememberSaveable { mutableStateOf(draft["customerMobile"].orEmpty()) }
    val addressState = rememberSaveable { mutableStateOf(draft["siteAddress"].orEmpty()) }
    val mapsLinkState = rememberSaveable { mutableStateOf(draft["googleMapsUrl"].orEmpty()) }
    var jobType by rememberSaveable { mutableStateOf(draft["jobType"] ?: "SERVICE") }
    var category by rememberSaveable { mutableStateOf(draft["serviceCategory"].orEmpty()) }
    var description by rememberSaveable { mutableStateOf(draft["natureOfWork"].orEmpty()) }
    var priority by rememberSaveable { mutableStateOf(draft["priority"] ?: "NORMAL") }
    var mode by rememberSaveable { mutableStateOf(draft["assignmentMode"] ?: "AUTOMATIC") }
    var technicianId by rememberSaveable { mutableStateOf(draft["technicianId"].orEmpty()) }
    var assignmentReason by rememberSaveable { mutableStateOf(draft["assignmentReason"].orEmpty()) }
    var approved by rememberSaveable { mutableStateOf(draft["siteVisitTechnicianApproved"] == "true") }
    var teamLeadId by rememberSaveable { mutableStateOf(draft["siteVisitTeamLeadId"].orEmpty()) }
    var approvalReason by rememberSaveable { mutableStateOf(draft["siteVisitApprovalReason"].orEmpty()) }
    var offeringId by rememberSaveable { mutableStateOf(draft["offeringId"].orEmpty()) }
    var pin by remember {
        mutableStateOf(draft["latitude"]?.toDoubleOrNull()?.let { lat ->
            draft["longitude"]?.toDoubleOrNull()?.let { lon -> SiteAddressMatch("Selected client site", lat, lon) }
        })
    }
    var hasDraft by rememberSaveable { mutableStateOf(draft.isNotEmpty()) }
    var confirmDiscard by remember { mutableStateOf(false) }

    // State shared with the helper functions.
    val pendingJson = rememberSaveable { mutableStateOf<String?>(null) }
    val loading = rememberSaveable { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val contactName = rememberSaveable { mutableStateOf("") }
    val contactPhone = rememberSaveable { mutableStateOf("") }
    val contactDialog = rememberSaveable { mutableStateOf(false) }
    val contactLoading = remember { mutableStateOf(false) }
    val importText = rememberSaveable { mutableStateOf("") }
    val importId = rememberSaveable { mutableStateOf<String?>(null) }
    val locationDialog = rememberSaveable { mutableStateOf(false) }
    var locationMessage by remember { mutableStateOf<String?>(null) }
    var reviewing by remember { mutableStateOf(false) }
    // "shared" applies the reviewed shared link with the pin; "manual" only sets the pin.
    var picker by remember { mutableStateOf<String?>(null) }
    var pickerInitial by remember { mutableStateOf<SiteAddressMatch?>(null) }
    val optionsLoading = remember { mutableStateOf(false) }
    val options = remember { mutableStateOf<JobOptionsResponse?>(null) }
    val canEdit = pendingJson.value == null && !loading.value
    val isSiteVisit = jobType == "SITE_VISIT"

    LaunchedEffect(Unit) { loadOptionsIfAllowed(canCreate, scope, optionsLoading, options, message) }
    LaunchedEffect(pendingClientLocation?.id) {
        applySharedLocation(pendingClientLocation, owner, server, importText, importId, locationDialog)
    }
    val contactPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) scope.launch {
            launchContactRead(contactLoading, context, uri, owner, server, pendingJson, loading, contactName, contactPhone, contactDialog, message)
        }
    }

    fun closeLocation() {
        locationDialog.value = false
        locationMessage = null
        importId.value?.let(onClientLocationApplied)
        importId.value = null
    }

    fun draftFields(): Map<String, String> = buildMap {
        put("customerName", customerName.value); put("customerMobile", customerMobile.value)
        put("siteAddress", addressState.value); put("googleMapsUrl", mapsLinkState.value)
        put("jobType", jobType); put("serviceCategory", category); put("natureOfWork", description)
        put("priority", priority); put("assignmentMode", mode); put("technicianId", technicianId)
        put("assignmentReason", assignmentReason); put("siteVisitTechnicianApproved", approved.toString())
        put("siteVisitTeamLeadId", teamLeadId); put("siteVisitApprovalReason", approvalReason)
        put("offeringId", offeringId)
        pin?.let { put("latitude", it.latitude.toString()); put("longitude", it.longitude.toString()) }
    }

    fun invalid(): String? = when {
        customerName.value.isBlank() || customerMobile.value.isBlank() -> "Enter the customer name and mobile."
        pin == null && addressState.value.isBlank() && mapsLinkState.value.isBlank() ->
            "Enter the site address or a Google Maps link, or choose the client site on the map."
        category.isBlank() -> "Choose a service category."
        description.isBlank() -> "Describe the work."
        isSiteVisit && mode == "TEAM_LEAD" && teamLeadId.isBlank() -> "Choose a Team Lead."
        isSiteVisit && mode != "TEAM_LEAD" && !approved -> "Approve field technician participation for this Site Visit first."
        isSiteVisit && mode != "TEAM_LEAD" && approvalReason.trim().length !in 3..500 -> "Enter the reason for Site Visit permission."
        mode == "MANUAL" && technicianId.isBlank() -> "Choose a technician."
        mode == "MANUAL" && assignmentReason.trim().length !in 3..500 -> "Enter the reason for manual assignment."
        else -> null
    }

    fun submit() {
        if (loading.value) return
        val staged = pendingJson.value
        if (staged == null) invalid()?.let { message.value = it; return }
        loading.value = true
        message.value = null
        scope.launch(Dispatchers.Main) {
            try {
                // A staged request is resent unchanged, with its requestId, so the server can replay it.
                val request = if (staged != null) Gson().fromJson(staged, CreateJobRequest::class.java) else {
                    val site = try {
                        pin ?: resolveSaveLocation(context, lookupAddress, addressState, mapsLinkState)
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        message.value = e.message ?: "The site location could not be found. Choose the client site on the map."
                        return@launch
                    }
                    val siteVisitApproved = isSiteVisit && mode != "TEAM_LEAD" && approved
                    CreateJobRequest(
                        requestId = UUID.randomUUID().toString(),
                        customerName = customerName.value.trim(),
                        customerMobile = customerMobile.value.trim(),
                        siteAddress = addressState.value.trim().ifBlank { site.label },
                        latitude = site.latitude,
                        longitude = site.longitude,
                        jobType = jobType,
                        serviceCategory = category,
                        natureOfWork = description.trim(),
                        priority = priority,
                        assignmentMode = mode,
                        technicianId = technicianId.takeIf { mode == "MANUAL" },
                        assignmentReason = assignmentReason.trim().takeIf { mode == "MANUAL" },
                        siteVisitTechnicianApproved = siteVisitApproved,
                        siteVisitTeamLeadId = teamLeadId.takeIf { isSiteVisit && mode == "TEAM_LEAD" },
                        siteVisitApprovalReason = approvalReason.trim().takeIf { siteVisitApproved },
                        googleMapsUrl = mapsLinkState.value.trim().ifBlank { null },
                        offering = options.value?.offerings?.firstOrNull { it.offeringId == offeringId }?.choice(),
                    )
                }
                val json = staged ?: Gson().toJson(request)
                // Recorded before sending, so an unknown outcome can be checked or retried later.
                ManagerAttempts.save(context, owner, ManagerAttempt("CREATE", request.requestId, request.requestId, request.customerName, json), server)
                pendingJson.value = json
                try {
                    val response = create(request)
                    if (response.status == "OK" && response.job != null) {
                        ManagerAttempts.remove(context, owner, "CREATE", request.requestId, server)
                        JobDrafts.remove(context, draftOwner, server)
                        pendingJson.value = null
                        onJobCreated()
                    } else {
                        message.value = response.message ?: "Job creation not confirmed. Retry the same request."
                    }
                } catch (e: HttpException) {
                    // 400 and an offering conflict are definite refusals; anything else may have been saved.
                    val offeringConflict = isDefiniteOfferingRejection(e.code(), e.reason())
                    if (e.code() == 400 || offeringConflict) {
                        ManagerAttempts.remove(context, owner, "CREATE", request.requestId, server)
                        pendingJson.value = null
                        if (offeringConflict) loadOptionsIfAllowed(canCreate, scope, optionsLoading, options, message)
                    }
                    message.value = jobError(e)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                message.value = jobError(e)
            } finally {
                loading.value = false
            }
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onNavigateBack, content = Labels.backToJobsButton)
                TextButton(onClick = {
                    try {
                        JobDrafts.save(context, draftOwner, server, draftFields())
                        hasDraft = true
                        message.value = "Draft saved on this phone."
                    } catch (e: Exception) {
                        message.value = e.message
                    }
                }, enabled = canEdit, content = Labels.saveDraftButton)
                if (hasDraft) TextButton(onClick = { confirmDiscard = true }, content = Labels.discardSavedDraftButton)
            }
            Text("New job", style = MaterialTheme.typography.titleLarge)
            OutlinedButton(onClick = {
                runCatching { contactPicker.launch(clientPhonePickerIntent()) }
                    .onFailure { message.value = "No contacts app is available. Enter the details manually." }
            }, enabled = canEdit && !contactLoading.value) {
                Text(if (contactLoading.value) "Reading contact…" else "Choose from phone contacts")
            }
            OutlinedTextField(customerName.value, { customerName.value = it }, Modifier.fillMaxWidth(),
                enabled = canEdit, label = Labels.customerNameLabel, singleLine = true)
            OutlinedTextField(customerMobile.value, { customerMobile.value = it }, Modifier.fillMaxWidth(),
                enabled = canEdit, label = Labels.customerMobileLabel, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            OutlinedTextField(addressState.value, { addressState.value = it }, Modifier.fillMaxWidth(),
                enabled = canEdit, label = Labels.siteAddressLabel, supportingText = Labels.siteAddressHint, minLines = 2)
            // Editing the link drops a chosen pin, since the link then determines the location.
            OutlinedTextField(mapsLinkState.value, { mapsLinkState.value = it; pin = null }, Modifier.fillMaxWidth(),
                enabled = canEdit, label = Labels.mapsLinkLabel, supportingText = Labels.mapsLinkHint, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { locationMessage = null; locationDialog.value = true }, enabled = canEdit,
                    content = Labels.sharedLocationButton)
                OutlinedButton(onClick = { pickerInitial = pin; picker = "manual" }, enabled = canEdit,
                    content = Labels.chooseSiteOnMapButton)
            }
            pin?.let { Text("Client site pin: %.6f, %.6f".format(it.latitude, it.longitude)) }
            Labels.serviceCategoryLabel()
            CreateJobChoice(category, options.value?.categories.orEmpty().map { it to it }, "Choose a category", canEdit) { category = it }
            options.value?.offerings?.takeIf { it.isNotEmpty() }?.let { offerings ->
                CreateJobChoice(offeringId, listOf("" to "No specific offering") + offerings.map { it.offeringId to "${it.name} · ${it.divisionName}" },
                    "Choose an offering (optional)", canEdit) { offeringId = it }
            }
            TextButton(onClick = { loadOptionsIfAllowed(canCreate, scope, optionsLoading, options, message) },
                enabled = !optionsLoading.value, content = Labels.refreshOptionsButton)
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(),
                enabled = canEdit, label = Labels.workDescriptionLabel, minLines = 2)
            Text("Job type")
            CreateJobChoice(jobType, listOf("SERVICE", "SITE_VISIT", "AMC").map { it to jobLabel(it) }, "Choose a job type", canEdit) {
                jobType = it
                if (it != "SITE_VISIT" && mode == "TEAM_LEAD") mode = "AUTOMATIC"
            }
            Text("Priority")
            CreateJobChoice(priority, listOf("NORMAL", "HIGH", "URGENT").map { it to jobLabel(it) }, "Choose a priority", canEdit) { priority = it }
            Text("Assignment")
            CreateJobChoice(mode, buildList {
                if (isSiteVisit) add("TEAM_LEAD" to "Assign to a Team Lead")
                add("AUTOMATIC" to "Automatic — nearest available technician")
                add("MANUAL" to "Manual — choose a technician")
            }, "Choose assignment", canEdit) { mode = it }
            if (isSiteVisit && mode != "TEAM_LEAD") {
                Text("Site Visits belong to Team Leads unless a Team Lead or CEO permits a field technician.")
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text("Approve a field technician for this Site Visit", Modifier.weight(1f))
                    Switch(approved, { approved = it }, enabled = canEdit)
                }
                if (approved) OutlinedTextField(approvalReason, { approvalReason = it }, Modifier.fillMaxWidth(),
                    enabled = canEdit, label = Labels.siteVisitReasonLabel, minLines = 2)
            }
            if (mode == "MANUAL" || mode == "TEAM_LEAD") {
                val people = if (mode == "TEAM_LEAD") options.value?.teamLeads else options.value?.technicians
                val selected = if (mode == "TEAM_LEAD") teamLeadId else technicianId
                CreateJobChoice(selected, people.orEmpty().map { it.id to it.assignmentLabel() }, "Choose a person", canEdit) {
                    if (mode == "TEAM_LEAD") teamLeadId = it else technicianId = it
                }
                if (people.isNullOrEmpty()) Text(if (optionsLoading.value) "Loading people…" else "No eligible people found.")
                TextButton(onClick = { loadOptionsIfAllowed(canCreate, scope, optionsLoading, options, message) },
                    enabled = !optionsLoading.value, content = Labels.refreshEmployeesButton)
                if (mode == "MANUAL") OutlinedTextField(assignmentReason, { assignmentReason = it }, Modifier.fillMaxWidth(),
                    enabled = canEdit, label = Labels.manualAssignmentReasonLabel, minLines = 2)
            }
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (pendingJson.value != null && !loading.value) {
                Text("The result is uncertain. Retry sends the same request, so the job is not created twice.")
            }
            Button(onClick = { submit() }, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) {
                Text(if (loading.value) "Creating…" else if (pendingJson.value != null) "Retry" else "Create job")
            }
        }
    }

    if (contactDialog.value) {
        AlertDialog(
            onDismissRequest = { contactDialog.value = false },
            title = Labels.useContactTitle,
            text = { Text("${contactName.value}\n${contactPhone.value}") },
            confirmButton = {
                TextButton(onClick = {
                    contactDialog.value = false
                    if (canEdit) {
                        customerName.value = contactName.value.ifBlank { customerName.value }
                        customerMobile.value = contactPhone.value
                    }
                }, content = Labels.useContactButton)
            },
            dismissButton = { TextButton(onClick = { contactDialog.value = false }, content = Labels.keepCurrentDetailsButton) },
        )
    }

    if (locationDialog.value && picker == null) {
        AlertDialog(
            onDismissRequest = { if (!reviewing) closeLocation() },
            title = Labels.sharedLocationTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(importText.value, { importText.value = it }, Modifier.fillMaxWidth(),
                        label = Labels.sharedLocationLinkLabel, enabled = !reviewing)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = {
                            val link = clipboard.getText()?.text?.let(::sharedClientLocation)
                            if (link != null) {
                                importText.value = link
                                locationMessage = null
                            } else locationMessage = "Copy one Google Maps link or shared location first."
                        }, enabled = !reviewing, content = Labels.pasteLinkButton)
                        TextButton(onClick = {
                            try { launchWhatsApp(context) } catch (e: Exception) { locationMessage = e.message }
                        }, content = Labels.openWhatsAppButton)
                    }
                    TextButton(onClick = { pickerInitial = pin; picker = "manual" }, enabled = canEdit && !reviewing,
                        content = Labels.choosePinManuallyButton)
                    if (reviewing) Text("Finding the shared pin…")
                    locationMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    reviewing = true
                    locationMessage = null
                    scope.launch {
                        try {
                            pickerInitial = resolveSharedPoint(context, importText.value.trim(), lookupAddress)
                            picker = "shared"
                        } catch (e: CancellationException) { throw e } catch (e: Exception) {
                            locationMessage = e.message ?: "The shared location could not be read. Choose the pin manually."
                        } finally { reviewing = false }
                    }
                }, enabled = canEdit && !reviewing && importText.value.isNotBlank(), content = Labels.reviewSharedPinButton)
            },
            dismissButton = { TextButton(onClick = { closeLocation() }, enabled = !reviewing, content = Labels.cancelLocationButton) },
        )
    }

    picker?.let { purpose ->
        SitePinPicker(
            initial = pickerInitial,
            address = addressState.value,
            onDismiss = { picker = null },
            onSelected = { match ->
                pin = match
                if (purpose == "shared") mapsLinkState.value = importText.value.trim()
                picker = null
                if (locationDialog.value) closeLocation()
            },
            lookup = lookupAddress,
        )
    }

    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            title = Labels.discardDraftTitle,
            text = Labels.discardDraftText,
            confirmButton = {
                TextButton(onClick = {
                    confirmDiscard = false
                    // Only the stored form goes; the fields on screen stay.
                    if (JobDrafts.remove(context, draftOwner, server)) hasDraft = false
                    else message.value = "Could not discard the saved draft. Try again."
                }, content = Labels.discardDraftButton)
            },
            dismissButton = { TextButton(onClick = { confirmDiscard = false }, content = Labels.keepDraftButton) },
        )
    }
}
