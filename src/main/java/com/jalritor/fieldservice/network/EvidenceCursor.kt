/*
 * Timestamp and id pair that an evidence list returns as next.
 */
package com.jalritor.fieldservice.network

data class EvidenceCursor(
    val beforeAt: String,
    val beforeId: String,
)
