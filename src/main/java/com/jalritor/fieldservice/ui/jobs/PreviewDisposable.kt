/*
 * Recycles the bitmap held in the preview state when the Compose effect that owns it is disposed.
 */
package com.jalritor.fieldservice.ui.jobs

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PreviewDisposable(
    private val preview: MutableState<Bitmap?>
) : DisposableEffectResult {
    override fun dispose() {
        preview.value?.recycle()
    }
}
