/*
 * Holds fixed English text for attendance and correction screens as composable lambdas, each one
 * placing a single Text. Entries with a RowScope receiver fit row-style content slots. Entries
 * without one fit plain composable slots. Each val lives in an object and is built once, so every
 * caller gets the same lambda instance. @JvmField exposes each as a plain static field.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PersonalAttendanceLabels {
    /**
     * The RowScope receiver lets this be passed where a RowScope.() -> Unit content slot is
     * expected, such as the content of a Material3 Button.
     */
    @JvmField
    val refreshAttendance: @Composable RowScope.() -> Unit = @Composable {
                        Text("Refresh attendance")
                    }

    @JvmField
    val previousMonth: @Composable RowScope.() -> Unit = @Composable {
                            Text("Previous month")
                        }

    @JvmField
    val nextMonth: @Composable RowScope.() -> Unit = @Composable {
                            Text("Next month")
                        }

    @JvmField
    val currentMonth: @Composable RowScope.() -> Unit = @Composable {
                        Text("Current month")
                    }

    @JvmField
    val requestAttendanceCorrection: @Composable RowScope.() -> Unit = @Composable {
                        Text("Request attendance correction")
                    }

    @JvmField
    val shareMonthlyReport: @Composable RowScope.() -> Unit = @Composable {
                        Text("Share monthly report")
                    }

    /**
     * Separate from cancelReview although both show "Cancel", so either text can change alone.
     */
    @JvmField
    val cancelCorrection: @Composable RowScope.() -> Unit = @Composable {
                                            Text("Cancel")
                                        }

    /**
     * With no receiver, this fits slots typed () -> Unit, such as a text field label or a dialog
     * title.
     */
    @JvmField
    val requestCorrection: @Composable () -> Unit = @Composable {
                                        Text("Request a correction")
                                    }

    /**
     * This label only states the expected date format to the user; nothing in this object checks
     * what is typed.
     */
    @JvmField
    val workDate: @Composable () -> Unit = @Composable {
                                            Text("Work date (YYYY-MM-DD)")
                                        }

    @JvmField
    val workStarted: @Composable () -> Unit = @Composable {
                                            Text("Work started (HH:mm, 24-hour IST)")
                                        }

    /**
     * The 10-character minimum shown here is display text only, and so is the 3-character minimum
     * in reviewReason.
     */
    @JvmField
    val reason: @Composable () -> Unit = @Composable {
                                    Text("Reason (at least 10 characters)")
                                }

    @JvmField
    val refreshCorrectionRequests: @Composable RowScope.() -> Unit = @Composable {
                        Text("Refresh correction requests")
                    }

    @JvmField
    val reviewAttendanceRequest: @Composable RowScope.() -> Unit = @Composable {
                        Text("Review attendance request")
                    }

    @JvmField
    val rejectReview: @Composable RowScope.() -> Unit = @Composable {
                        Text("Reject")
                    }

    @JvmField
    val cancelReview: @Composable RowScope.() -> Unit = @Composable {
                        Text("Cancel")
                    }

    @JvmField
    val reviewCorrection: @Composable () -> Unit = @Composable {
            Text("Review correction")
        }

    @JvmField
    val reviewReason: @Composable () -> Unit = @Composable {
                            Text("Review reason (at least 3 characters)")
                        }
}
