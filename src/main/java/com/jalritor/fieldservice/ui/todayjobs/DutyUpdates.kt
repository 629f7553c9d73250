/*
 * Shows today's attendance roster to managers and field staff, and early or late duty-start alerts
 * to managers only, refreshed by a polling coroutine. The composable reads the current user's role
 * from RetrofitClient. A LaunchedEffect keyed on a refresh counter then fetches into remembered
 * state, and the card renders from that state. Tapping the button bumps the counter, which cancels
 * the running loop and starts a new one that fetches at once. formatTime turns server timestamps
 * into display text.
 */
package com.jalritor.fieldservice.ui.todayjobs

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.AttendanceEntry
import com.jalritor.fieldservice.network.DutyAlert
import com.jalritor.fieldservice.network.RetrofitClient
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Duty-start and attendance visibility, polled every 30 seconds:
 * management also sees early/late duty start alerts; everyone shown the
 * card sees today's attendance roster, with a clear reminder while no
 * start has been recorded.
 */
@Composable
fun DutyUpdates() {
    val context: Context = LocalContext.current
    val isManager = RetrofitClient.currentUser?.role in listOf("CEO", "TEAM_LEAD")
    val isFieldStaff = RetrofitClient.currentUser?.role in listOf("FIELD_TECHNICIAN", "HELPER")

    // A missing user or any other role makes both flags false, so nothing is composed and no
    // polling starts.
    if (!isManager && !isFieldStaff) return

    var alerts by remember { mutableStateOf<List<DutyAlert>>(emptyList()) }
    var attendance by remember { mutableStateOf<List<AttendanceEntry>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }

    var refresh by remember { mutableIntStateOf(0) }
    // A change to the refresh key cancels this loop and relaunches it. The fetch runs before the
    // delay, so a manual refresh is not held back by the 30-second wait.
    LaunchedEffect(refresh) {
        while (true) {
            try {
                // The token is read on each pass, so a token changed between polls is picked up.
                val token = "Bearer ${RetrofitClient.authToken}"
                // A null list becomes empty, which shows the "Not marked" reminder.
                attendance = RetrofitClient.apiService.attendance(token).attendance ?: emptyList()
                if (isManager) {
                    alerts = RetrofitClient.apiService.dutyAlerts(token).alerts ?: emptyList()
                }
                // This is reached only when every call in the pass succeeds. If the alerts call
                // fails after attendance loads, the new attendance is kept and the error still
                // shows.
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The lists keep their last values, so stale data stays visible beside this
                // message.
                error = "Duty updates unavailable. Tap Refresh duty updates to retry."
            }
            delay(30_000) // 30-second live check
        }
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (isManager) {
                Text("Early / late duty notifications", style = MaterialTheme.typography.titleMedium)
                if (alerts.isEmpty()) Text("No early or late starts recorded.")
                // At most 20 alerts are listed, in the order the server sent them.
                alerts.take(20).forEach {
                    Text("${it.technicianName} · ${it.employeeId}: ${it.kind.lowercase()} start ${formatTime(it.startedAt)}")
                }
            }
            Text("Today’s attendance", style = MaterialTheme.typography.titleMedium)
            if (attendance.isEmpty()) Text("Not marked. Assigned work begins attendance at first Work started; with no job assigned, Start duty records it.")
            // Unlike alerts, the attendance list is not capped.
            attendance.forEach { Text("${it.technicianName} · ${formatTime(it.firstSiteStartedAt)} · ${it.jobNumber}") }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            TextButton(onClick = { refresh++ }) { Text("Refresh duty updates") }
        }
    }
}

private fun formatTime(value: String): String {
    return try {
        // Render the ISO instant in India Standard Time with a literal "IST"
        // suffix; unparseable values are shown as received.
        val instant = Instant.parse(value)
        val india = ZoneId.of("Asia/Kolkata")
        "${DateTimeFormatter.ofPattern("d MMM, h:mm a").withZone(india).format(instant)} IST"
    } catch (_: Throwable) {
        // Because every Throwable is caught here, a zone lookup failure also falls back to the raw
        // text.
        value
    }
}
