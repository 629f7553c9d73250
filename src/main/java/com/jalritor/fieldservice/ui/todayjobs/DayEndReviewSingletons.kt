/*
 * Holds fixed text composables for the day-end review: a plain title lambda and three RowScope
 * lambdas shaped for button content slots.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content for the day-end review title and its text buttons.
 */
internal object DayEndReviewSingletons {

    internal val dayEndReviewTitle: @Composable () -> Unit = { Text("Day-end review") }

    /**
     * Object properties are initialized once, so every caller shares one lambda instance.
     */
    internal val confirmEndDuty: @Composable RowScope.() -> Unit = { Text("Confirm end duty") }

    internal val keepWorking: @Composable RowScope.() -> Unit = { Text("Keep working") }

    internal val checkAgain: @Composable RowScope.() -> Unit = { Text("Check again") }
}
