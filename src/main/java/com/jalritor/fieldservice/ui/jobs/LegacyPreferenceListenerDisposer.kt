/*
 * Unregisters the given preference change listener from its SharedPreferences when the Compose
 * effect that returned this result is disposed.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

internal class LegacyPreferenceListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
