/*
 * Lays out one job as a column of text lines: the number with its status label, then the customer,
 * the site address, and the category with the technician or a not-assigned note.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritor.fieldservice.network.Job

/** One search result; it takes the row's free width so the row's "Open" button stays visible. */
@Composable
fun RowScope.JobListItem(job: Job) {
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("${job.jobNumber} · ${jobLabel(job.status)}", style = MaterialTheme.typography.titleSmall)
        Text(job.customerName)
        Text(job.siteAddress, style = MaterialTheme.typography.bodySmall)
        // A null technicianName shows "Not assigned". For example, category Plumbing with a
        // technician gives "Plumbing · Technician: <name>".
        Text(
            "${job.serviceCategory} · " + (job.technicianName?.let { "Technician: $it" } ?: "Not assigned"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
