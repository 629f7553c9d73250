/*
 * Keeps location-sharing status as Compose snapshot state, so composables that read these
 * properties recompose whenever code in this module assigns them.
 */
package com.jalritor.fieldservice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object TrackingState {
    private val activeState = mutableStateOf(false)
    private val messageState = mutableStateOf("Location sharing is off.")
    private val lastUploadAtState = mutableStateOf<String?>(null)
    private val lastFixAtState = mutableStateOf<String?>(null)
    /**
     * Each property delegates to its backing state, and its setter is limited to this module.
     */
    var active by activeState; internal set
    var message by messageState; internal set
    var lastUploadAt by lastUploadAtState; internal set
    var lastFixAt by lastFixAtState; internal set
}
