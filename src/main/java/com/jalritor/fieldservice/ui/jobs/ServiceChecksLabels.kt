/*
 * Supplies the fixed English text for the service checks screen as composable lambdas, each
 * emitting a single Text. Lambdas with a RowScope receiver fit row-shaped content slots such as
 * Material3 button content, while those without a receiver fit plain composable slots. Being
 * properties of an object, each lambda is created once and can be passed around without state or
 * setup.
 */
package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServiceChecksLabels {
  val serviceChecksAndPhotosLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Service checks and photos")
  }

  /**
   * Three properties show "Close" here, for the dialog and for the sheet, so each can be reworded
   * without touching the others.
   */
  val closeButton: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }

  val previewButton: @Composable RowScope.() -> Unit = {
    Text(text = "Preview")
  }

  val olderPhotosButton: @Composable RowScope.() -> Unit = {
    Text(text = "Older photos")
  }

  val choosePhotoButton: @Composable RowScope.() -> Unit = {
    Text(text = "Choose and upload photo")
  }

  /**
   * Has no RowScope receiver, so it only fits slots typed as a plain composable.
   */
  val responseNoteLabel: @Composable () -> Unit = {
    Text(text = "Response note / reason")
  }

  val recordResponseButton: @Composable RowScope.() -> Unit = {
    Text(text = "Record response")
  }

  val closeDialogButton: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }

  val pendingServiceChecksButton: @Composable RowScope.() -> Unit = {
    Text(text = "Pending service checks")
  }

  /**
   * Same text as the button above, but without a receiver so it can go outside a row.
   */
  val pendingServiceChecksText: @Composable () -> Unit = {
    Text(text = "Pending service checks")
  }

  val checkSavedReceiptButton: @Composable RowScope.() -> Unit = {
    Text(text = "Check saved receipt")
  }

  val retryExactSubmissionButton: @Composable RowScope.() -> Unit = {
    Text(text = "Retry exact submission")
  }

  val discardAfterReviewButton: @Composable RowScope.() -> Unit = {
    Text(text = "Discard local attempt after review")
  }

  val closeSheetButton: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }

  val refreshButton: @Composable RowScope.() -> Unit = {
    Text(text = "Refresh")
  }

  val discardConfirmText: @Composable () -> Unit = {
    Text(text = "Discard this local attempt?")
  }

  val keepButton: @Composable RowScope.() -> Unit = {
    Text(text = "Keep")
  }

  val discardButton: @Composable RowScope.() -> Unit = {
    Text(text = "Discard local attempt")
  }

  val discardWarningText: @Composable () -> Unit = {
    Text(text = "Review the job and uploaded photos first. A delayed request may still arrive. This removes only the retry record on this phone, never server evidence. A new submission may need fresh review.")
  }
}
