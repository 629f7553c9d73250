/*
 * Lets a user search job history either online, page by page through the injected `search`
 * function, or offline over `savedJobs`, and lists the matches with an Open button. Query, filter
 * and saved-only state drive `run`, which writes the results, the next cursor, the `completed`
 * flag and any error. Every input change calls `reset`, so the list and cursor always match the
 * current criteria. While a request is in flight, `loading` disables the inputs and buttons and
 * makes `run` return early.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.network.JobSearchResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.searchSavedJobs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The default `search` throws before any network call when there is no auth token, and that
 * message reaches the screen through the error handling in `run`.
 */
@Composable
fun JobSearchScreen(savedJobs: List<Job>, onBack: () -> Unit, onOpen: (Job) -> Unit, search: suspend (String, String, String?) -> JobSearchResponse = { query, filter, cursor -> val token = RetrofitClient.authToken ?: throw IllegalStateException("Please log in again"); RetrofitClient.apiService.searchJobs("Bearer $token", query, filter, cursor) }) {
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var filter by remember { mutableStateOf("ALL") }
    var savedOnly by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var completed by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<List<Job>>(emptyList()) }
    var nextCursor by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Clearing `nextCursor` here stops Load more from fetching a further page of an earlier query
    // or filter.
    fun reset() { results = emptyList(); nextCursor = null; completed = false; error = null }
    // With `loadMore` false the list is replaced from the first page; with true the next page is
    // fetched from `nextCursor` and appended.
    fun run(loadMore: Boolean = false) {
        // Ignoring calls while loading prevents two overlapping requests from writing `results`.
        if (loading) return
        // The offline search runs at once, with no paging, so the cursor is cleared and the Load
        // more button stays hidden.
        if (savedOnly) { results = searchSavedJobs(savedJobs, query, filter); nextCursor = null; completed = true; error = null; return }
        loading = true
        error = null
        // The cursor is read before launching, so the request uses the page position current at
        // the tap.
        val cursor = if (loadMore) nextCursor else null
        scope.launch {
            try {
                val response = search(query.trim(), filter, cursor)
                // A non-OK status or missing job list is turned into an exception so it is
                // reported through the same catch as network failures.
                if (response.status != "OK" || response.jobs == null) throw IllegalStateException("Unable to search jobs")
                // A further page is appended, skipping jobs already listed
                results = if (loadMore) (results + response.jobs).distinctBy { it.id } else response.jobs
                // A null cursor from the server means no further pages, which hides Load more.
                nextCursor = response.nextCursor
                completed = true
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error = jobError(e) } finally { loading = false }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Typing is capped at 100 characters, and each edit resets the results.
        item { TextButton(onClick = onBack) { Text("Back to jobs") }; Text("Search job history", style = MaterialTheme.typography.headlineMedium); Text("Search customer, phone, address, job number, work or technician. Online search includes older records beyond the main list."); OutlinedTextField(query, { query = it.take(100); reset() }, Modifier.fillMaxWidth(), enabled = !loading, label = { Text("Search history") })
            // UNASSIGNED is offered only when the current user's role is CEO or TEAM_LEAD; with no
            // user, the role check is false.
            val filters = listOf("ALL", "OPEN", "PENDING", "POSTPONED", "CONTINUE_NEXT_DAY", "COMPLETED") + if (RetrofitClient.currentUser?.role in listOf("CEO", "TEAM_LEAD")) listOf("UNASSIGNED") else emptyList()
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { filters.forEach { value -> FilterChip(filter == value, { filter = value; reset() }, { Text(jobLabel(value)) }, enabled = !loading) } }
            if (filter == "PENDING") Text("Work has started and is waiting. Jobs remain assigned until resumed or reassigned.")
            if (filter == "POSTPONED") Text("Jobs deferred before acceptance. Review the scheduled date before accepting.")
            if (filter == "CONTINUE_NEXT_DAY") Text("Started work planned for another day. Resume manually when on duty and free.")
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(savedOnly, { savedOnly = it; reset() }, enabled = !loading); Text("Search saved copy (offline)") }
            if (savedOnly) Text("Only the jobs already saved on this phone are searched. This may not include all history.")
            Button(onClick = { run() }, enabled = !loading) { Text(if (loading) "Searching…" else "Search") }
            // `completed` becomes true only after a successful search, so the count is not shown
            // after a failure or a reset.
            if (completed) Text("${results.size} results loaded")
            if (completed && results.isEmpty()) Text("No matching jobs found.")
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // Rows are keyed by job id, which is why appended pages are deduplicated.
        items(results, key = { it.id }) { job ->
            Row {
                JobListItem(job)
                TextButton(onClick = { onOpen(job) }) { Text("Open") }
            }
        }
        // Load more appears only for online results that still have a cursor.
        if (nextCursor != null && !savedOnly) item { OutlinedButton(onClick = { run(true) }, enabled = !loading) { Text("Load more") } }
    }
}
