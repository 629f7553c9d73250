/*
 * Renders one lazy list row as a job card, picking the job by index. Open and assign only store
 * the job in detailJob or assignmentJob; call and WhatsApp both use openContact, differing in its
 * last flag.
 */
package com.jalritor.fieldservice.ui.todayjobs

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.Job
import com.jalritor.fieldservice.ui.components.FieldJobCard

class TodayJobsItemContent(
    private val items: List<Job>,
    private val canCreate: Boolean,
    private val context: Context,
    private val detailJob: MutableState<Job?>,
    private val assignmentJob: MutableState<Job?>,
    private val workspaceMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val job: Job = items[index]
        // True only when creation is allowed and status is exactly NEW or POSTPONED.
        val showUnauthorizedAction = canCreate && listOf("NEW", "POSTPONED").contains(job.status)
        FieldJobCard(
            job = job,
            showPrimaryActions = showUnauthorizedAction,
            onOpen = { detailJob.value = job },
            onAssignTechnician = { assignmentJob.value = job },
            onCall = { openContact(context, workspaceMessage, job, false) },
            onWhatsApp = { openContact(context, workspaceMessage, job, true) }
        )
    }
}
