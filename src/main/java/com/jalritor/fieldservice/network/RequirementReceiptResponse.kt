/*
 * Pairs a status string with a saved receipt, and neither field may be null.
 */
package com.jalritor.fieldservice.network

data class RequirementReceiptResponse(
  val status: String,
  val receipt: RequirementSaved
)
