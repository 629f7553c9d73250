/*
 * Returns a requirement's revision, state, note and evidence ids, along with the actor's name and
 * role and an updatedAt string.
 */
package com.jalritor.fieldservice.network

data class RequirementResponse(
  val revision: Int,
  val state: String,
  val note: String,
  val evidenceIds: List<String>,
  val actorName: String,
  val actorRole: String,
  val updatedAt: String
)
