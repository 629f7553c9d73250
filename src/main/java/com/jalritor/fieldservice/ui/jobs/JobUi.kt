package com.jalritor.fieldservice.ui.jobs

import androidx.compose.runtime.MutableState
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobUpdateStorageException
import com.jalritor.fieldservice.network.LocationCaptureException
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.SitePresenceResponse

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Unlisted values become sentence case, e.g. "ON_SITE" gives "On site".
 */
fun jobLabel(value: String): String = when (value) {
    "SITE_VISIT" -> "Site Visit"
    "AMC" -> "AMC"
    else -> value.lowercase().replace('_', ' ').replaceFirstChar { character -> character.uppercase() }
}

fun jobError(error: Exception): String = when (error) {
    is LocationCaptureException -> error.message ?: "Location unavailable"
    is JobUpdateStorageException -> error.message!!
    is HttpException -> {
        // A missing or non-JSON body becomes null and falls through to the status-code messages.
        val body = runCatching { JSONObject(error.response()?.errorBody()?.string() ?: "{}") }.getOrNull()
        // First message of each field in the server's "errors" object, joined together
        val errors = body?.optJSONObject("errors")?.let { fields ->
            fields.keys().asSequence().mapNotNull { fields.optJSONArray(it)?.optString(0)?.takeIf(String::isNotBlank) }.joinToString(". ")
        }
        // Field errors win over "message"; a 401 with neither asks the user to log in again.
        errors?.takeIf(String::isNotBlank) ?: body?.optString("message")?.takeIf(String::isNotBlank)
            ?: if (error.code() == 401) "Please log in again." else "The server could not complete this request."
    }
    // Thrown by the app itself with a message for the user, such as "Please log in again".
    is IllegalStateException -> error.message ?: "Could not reach the server. Check your connection."
    else -> "Could not reach the server. Check your connection."
}

// Extension forms of the two helpers above; the JVM names keep them apart from the plain forms.
@JvmName("jobLabelOf")
fun String.jobLabel(): String = jobLabel(this)

@JvmName("jobErrorOf")
fun Exception.jobError(): String = jobError(this)

// Failures propagate to the caller, which reports them.
suspend fun loadSitePresence(job: Job, data: MutableState<SitePresenceResponse?>) {
    data.value = RetrofitClient.apiService.sitePresence("Bearer ${RetrofitClient.authToken}", job.id)
}
