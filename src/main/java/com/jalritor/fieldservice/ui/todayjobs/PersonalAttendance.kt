package com.jalritor.fieldservice.ui.todayjobs

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.AttendanceCorrection
import com.jalritor.fieldservice.network.AttendanceReviewRequest
import com.jalritor.fieldservice.network.PersonalAttendanceResponse
import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.ui.jobs.jobLabel
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The signed-in user's attendance by month, their correction requests, a request form and a
 * shareable monthly report.
 */
@Composable
fun PersonalAttendancePanel() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null asks the server for the current month.
    var month by remember { mutableStateOf<String?>(null) }
    var refresh by remember { mutableIntStateOf(0) }
    var report by remember { mutableStateOf<PersonalAttendanceResponse?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var requesting by remember { mutableStateOf(false) }
    val date = remember { mutableStateOf("") }
    var time by remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Kept across retries so the server can recognise a repeated request; renewed after success.
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }

    LaunchedEffect(month, refresh) {
        loading = true
        try {
            report = RetrofitClient.apiService.myAttendance("Bearer ${RetrofitClient.authToken}", month)
            message = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = attendanceError(e, "Attendance could not be loaded. Check your connection and refresh.")
        } finally {
            loading = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        report?.let { data ->
            Text("${data.employeeName} · ${data.employeeId}", style = MaterialTheme.typography.titleSmall)
            Text("Month: ${data.month}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    { month = YearMonth.parse(data.month).minusMonths(1).toString() },
                    enabled = !loading,
                    content = PersonalAttendanceLabels.previousMonth,
                )
                TextButton(
                    { month = YearMonth.parse(data.month).plusMonths(1).toString() },
                    enabled = !loading && data.month < data.currentMonth,
                    content = PersonalAttendanceLabels.nextMonth,
                )
                if (data.month != data.currentMonth) {
                    TextButton({ month = null }, enabled = !loading, content = PersonalAttendanceLabels.currentMonth)
                }
            }
            if (data.attendance.isEmpty()) Text("No attendance recorded for this month.")
            data.attendance.forEach { entry ->
                Text("${entry.workDate}: ${timeLabel(entry.firstSiteStartedAt)} · ${entry.jobNumber ?: jobLabel(entry.source)}")
                entry.originalFirstSiteStartedAt?.let {
                    Text("Corrected from ${timeLabel(it)} by ${entry.reviewerName ?: "a manager"}", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (data.corrections.isNotEmpty()) Text("Correction requests", style = MaterialTheme.typography.titleSmall)
            data.corrections.forEach { correction ->
                Text("${correction.workDate}: ${timeLabel(correction.requestedStartedAt)} · ${jobLabel(correction.status)}")
                correction.reviewReason?.let {
                    Text("${correction.reviewerName ?: "Reviewer"}: $it", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton({ refresh++ }, enabled = !loading, content = PersonalAttendanceLabels.refreshAttendance)
        OutlinedButton(
            { error.value = ""; requesting = true },
            content = PersonalAttendanceLabels.requestAttendanceCorrection,
        )
        report?.let { data ->
            OutlinedButton(
                {
                    val text = buildString {
                        appendLine("Attendance report ${data.month}")
                        appendLine("${data.employeeName} (${data.employeeId})")
                        data.attendance.forEach {
                            appendLine("${it.workDate}: ${timeLabel(it.firstSiteStartedAt)} · ${it.jobNumber ?: jobLabel(it.source)}")
                        }
                        append("Generated ${timeLabel(data.generatedAt)}")
                    }
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "Attendance report ${data.month}")
                        .putExtra(Intent.EXTRA_TEXT, text)
                    context.startActivity(Intent.createChooser(send, "Share monthly report"))
                },
                content = PersonalAttendanceLabels.shareMonthlyReport,
            )
        }
    }

    if (requesting) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) requesting = false },
            title = PersonalAttendanceLabels.requestCorrection,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(date.value, { date.value = it }, enabled = !busy.value, label = PersonalAttendanceLabels.workDate)
                    OutlinedTextField(time, { time = it }, enabled = !busy.value, label = PersonalAttendanceLabels.workStarted)
                    OutlinedTextField(reason.value, { reason.value = it }, enabled = !busy.value, label = PersonalAttendanceLabels.reason)
                    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(
                    {
                        // The typed date and 24-hour time are read in India Standard Time and sent as
                        // an instant.
                        val instant = runCatching {
                            LocalDate.parse(date.value.trim()).atTime(LocalTime.parse(time.trim()))
                                .atZone(ZoneId.of("Asia/Kolkata")).toInstant().toString()
                        }.getOrNull()
                        if (instant == null) {
                            error.value = "Enter the date as YYYY-MM-DD and the time as HH:mm."
                        } else {
                            error.value = ""
                            busy.value = true
                            scope.launch {
                                submitAttendanceRequest(
                                    onSubmit = {
                                        val response = RetrofitClient.apiService.requestAttendanceCorrection("Bearer ${RetrofitClient.authToken}", it)
                                        if (response.status != "OK") throw IllegalStateException(response.message)
                                        requesting = false
                                        date.value = ""
                                        time = ""
                                        reason.value = ""
                                        requestId = UUID.randomUUID().toString()
                                        message = null
                                        refresh++
                                    },
                                    requestId = requestId,
                                    instant = instant,
                                    date = date,
                                    reason = reason,
                                    error = error,
                                    busy = busy,
                                )
                            }
                        }
                    },
                    enabled = !busy.value,
                ) { Text(if (busy.value) "Sending…" else "Send request") }
            },
            dismissButton = {
                TextButton({ requesting = false }, enabled = !busy.value, content = PersonalAttendanceLabels.cancelCorrection)
            },
        )
    }
}

/**
 * Managers' list of pending attendance corrections, each reviewed with a reason. A manager's own
 * request is left to another reviewer.
 */
@Composable
fun AttendanceCorrectionReviews() {
    val scope = rememberCoroutineScope()
    var requests by remember { mutableStateOf<List<AttendanceCorrection>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var target by remember { mutableStateOf<AttendanceCorrection?>(null) }
    var reviewReason by remember { mutableStateOf("") }

    fun load() {
        if (busy) return
        busy = true
        scope.launch {
            try {
                requests = RetrofitClient.apiService.attendanceCorrections("Bearer ${RetrofitClient.authToken}").requests
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = attendanceError(e, "Correction requests could not be loaded. Check your connection and refresh.")
            } finally {
                busy = false
            }
        }
    }

    fun review(correction: AttendanceCorrection, decision: String) {
        busy = true
        scope.launch {
            try {
                val response = RetrofitClient.apiService.reviewAttendanceCorrection(
                    "Bearer ${RetrofitClient.authToken}",
                    correction.id,
                    AttendanceReviewRequest(decision, reviewReason.trim()),
                )
                message = response.message
                target = null
                reviewReason = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = attendanceError(e, "Review not confirmed. Refresh and check before trying again.")
            } finally {
                busy = false
            }
            if (target == null) load()
        }
    }

    LaunchedEffect(Unit) { load() }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (requests?.isEmpty() == true) Text("No correction requests are waiting.")
        requests.orEmpty().forEach { correction ->
            Text("${correction.employeeName} · ${correction.employeeId}", style = MaterialTheme.typography.titleSmall)
            Text("${correction.workDate}: recorded ${timeLabel(correction.originalFirstSiteStartedAt)}, requested ${timeLabel(correction.requestedStartedAt)}")
            Text("Reason: ${correction.reason}")
            if (correction.isOwnRequest) {
                Text("Your own request is reviewed by another manager.", style = MaterialTheme.typography.bodySmall)
            } else {
                OutlinedButton(
                    { reviewReason = ""; target = correction },
                    enabled = !busy,
                    content = PersonalAttendanceLabels.reviewAttendanceRequest,
                )
            }
        }
        message?.let { Text(it) }
        TextButton({ load() }, enabled = !busy, content = PersonalAttendanceLabels.refreshCorrectionRequests)
    }

    target?.let { correction ->
        AlertDialog(
            onDismissRequest = { if (!busy) target = null },
            title = PersonalAttendanceLabels.reviewCorrection,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${correction.employeeName}, ${correction.workDate}: work started ${timeLabel(correction.requestedStartedAt)}")
                    Text("Reason: ${correction.reason}")
                    OutlinedTextField(reviewReason, { reviewReason = it }, enabled = !busy, label = PersonalAttendanceLabels.reviewReason)
                }
            },
            confirmButton = {
                TextButton({ review(correction, "APPROVED") }, enabled = !busy) { Text(if (busy) "Saving…" else "Approve") }
            },
            dismissButton = {
                Row {
                    TextButton({ review(correction, "REJECTED") }, enabled = !busy, content = PersonalAttendanceLabels.rejectReview)
                    TextButton({ target = null }, enabled = !busy, content = PersonalAttendanceLabels.cancelReview)
                }
            },
        )
    }
}
