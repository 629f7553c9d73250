/*
 * Supplies fixed English text for the job search screen as composable lambdas. The title takes no
 * receiver, and the three button contents run in RowScope to fit Button content slots.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object JobSearchScreenLabels {
    val backToJobsButton: @Composable RowScope.() -> Unit = { Text("Back to jobs") }

    val searchJobsTitle: @Composable () -> Unit = { Text("Search jobs") }

    val viewJobButton: @Composable RowScope.() -> Unit = { Text("View job") }

    val loadMoreButton: @Composable RowScope.() -> Unit = { Text("Load more") }
}
