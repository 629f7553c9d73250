/*
 * Unregisters the listener from the SharedPreferences when the Compose effect is disposed, so the
 * registration ends when the effect ends.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PreferenceListenerDisposable(
    private val legacy: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        legacy.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
