/*
 * Holds a status string and a rejection list, either of which may be null.
 */
package com.jalritor.fieldservice.network

data class RejectionHistoryResponse(
  val status: String?,
  val rejections: List<RejectionEntry>?
)
