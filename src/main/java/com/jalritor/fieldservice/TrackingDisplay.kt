/*
 * Display states, each carrying the lowercase label written into diagnostic lines.
 */
package com.jalritor.fieldservice

enum class TrackingDisplay(val label: String) {
    ON("on"),
    OFF("off"),
    DOZE("doze"),
    OTHER("other"),
    UNKNOWN("unknown"),
}
