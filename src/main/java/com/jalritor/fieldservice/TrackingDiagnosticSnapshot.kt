/*
 * Holds one point-in-time set of tracking counters, ages and power and location states, and
 * renders them as a single space-separated key=value log line. Nullable fields stand for values
 * that could not be read, and they print as unknown.
 */
package com.jalritor.fieldservice

data class TrackingDiagnosticSnapshot(
    val fixes: Long,
    val rejected: Long,
    val accepted: Long,
    val fixAgeSeconds: Long?,
    val monitorGapSeconds: Long?,
    val callbackAgeSeconds: Long?,
    val freshCallbackAgeSeconds: Long?,
    val gpsCallbacks: Long,
    val networkCallbacks: Long,
    val rejections: Map<FixRejection, Long>,
    val interactive: Boolean,
    val display: TrackingDisplay,
    val idle: Boolean,
    val saver: Boolean,
    val dozeExempt: Boolean?,
    val lowPowerStandby: Boolean?,
    val standbyExempt: Boolean?,
    val locationPowerMode: Int?,
    val gps: Boolean?,
    val network: Boolean?,
    val restricted: Boolean?,
    val gnssRegistered: Boolean?,
    val gnssRunning: Boolean?,
    val satellites: Int?,
    val satellitesUsed: Int?,
    val gnssStatusAgeSeconds: Long?,
) {
    fun line(): String = buildString {
        // The v=2 tag marks the field layout, so any change to key names or their order changes
        // the format of this line.
        append("Tracking diagnostic v=2")
        // Appends " name=value", so each field after the header is preceded by exactly one space.
        fun field(name: String, value: Any?) {
            append(' ')
            append(name)
            append('=')
            // Null renders as the literal unknown, so a missing reading still appears in the line
            // instead of being dropped.
            append(value ?: "unknown")
        }
        field("fixes", fixes)
        field("rejected", rejected)
        field("accepted", accepted)
        field("ageSeconds", fixAgeSeconds)
        field("monitorGapSeconds", monitorGapSeconds)
        field("callbackAgeSeconds", callbackAgeSeconds)
        field("freshCallbackAgeSeconds", freshCallbackAgeSeconds)
        field("gpsCallbacks", gpsCallbacks)
        field("networkCallbacks", networkCallbacks)
        // Writes one entry per FixRejection in declaration order and uses zero for rejections
        // absent from the map, so the keys never depend on what was counted.
        FixRejection.entries.forEach { field("reject_${it.label}", rejections[it] ?: 0L) }
        field("interactive", interactive)
        field("display", display.label)
        field("idle", idle)
        field("saver", saver)
        field("dozeExempt", dozeExempt)
        field("lowPowerStandby", lowPowerStandby)
        field("standbyExempt", standbyExempt)
        field("locationPowerMode", locationPowerMode)
        field("gps", gps)
        field("network", network)
        field("restricted", restricted)
        field("gnssRegistered", gnssRegistered)
        field("gnssRunning", gnssRunning)
        field("satellites", satellites)
        field("satellitesUsed", satellitesUsed)
        field("gnssStatusAgeSeconds", gnssStatusAgeSeconds)
    }
}
