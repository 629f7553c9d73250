/*
 * Describes a selectable offering with display names and an optional required skill, which
 * defaults to null.
 */
package com.jalritor.fieldservice.network

data class OfferingOption(
  val offeringId: String,
  val expectedVersion: Int,
  val expectedDivisionVersion: Int,
  val name: String,
  val divisionName: String,
  val requiredSkillId: String? = null,
  val requiredSkillName: String? = null,
) {
  /**
   * Drops the display and skill fields, keeping only the id and both expected versions.
   */
  fun choice() = OfferingChoice(offeringId, expectedVersion, expectedDivisionVersion)
}
