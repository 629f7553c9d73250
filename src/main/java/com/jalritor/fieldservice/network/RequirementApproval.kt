/*
 * Describes one ordered approval step for a division: whether its dependencies are satisfied, an
 * expected-dependencies map and the dependency list.
 */
package com.jalritor.fieldservice.network

data class RequirementApproval(
  val order: Int,
  val divisionName: String,
  val dependenciesSatisfied: Boolean,
  val expectedDependencies: Map<String, Int>,
  val dependencies: List<ApprovalDependency>
)
