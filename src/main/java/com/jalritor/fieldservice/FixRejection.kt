package com.jalritor.fieldservice

/**
 * Why DutyLocationService drops a phone fix instead of uploading it. The label is the suffix of the
 * reject_ key in the tracking diagnostic line.
 */
enum class FixRejection(val label: String) {
    RANGE("range"),
    ACCURACY("accuracy"),
    FUTURE("future"),
    STALE("stale"),
    REPEATED("repeated"),
}
