/*
 * Holds a status and a list of ShiftApproval records, and either may be null.
 */
package com.jalritor.fieldservice.network

data class ShiftHistoryResponse(
    val status: String?,
    val extensions: List<ShiftApproval>?,
)
