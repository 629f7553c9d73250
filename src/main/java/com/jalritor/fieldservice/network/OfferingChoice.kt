/*
 * Holds an offering id plus the offering and division versions the caller expects.
 */
package com.jalritor.fieldservice.network

data class OfferingChoice(
  val offeringId: String,
  val expectedVersion: Int,
  val expectedDivisionVersion: Int,
)
