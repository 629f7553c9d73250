/*
 * Returned from a Compose disposable effect so that disposal unregisters this listener from the
 * same SharedPreferences it was registered on.
 */
package com.jalritor.fieldservice.ui.jobs

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

internal class ManagerPreferenceListenerDisposer(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
