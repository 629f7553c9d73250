/*
 * Carries a requirement update with its expected revision and assignment version;
 * expectedDependencies stays null unless the caller passes it.
 */
package com.jalritor.fieldservice.network

data class RequirementRequest(
  val requestId: String,
  val expectedRevision: Int?,
  val expectedAssignmentVersion: Int,
  val state: String,
  val note: String,
  val evidenceIds: List<String>,
  val expectedDependencies: Map<String, Int>? = null
)
