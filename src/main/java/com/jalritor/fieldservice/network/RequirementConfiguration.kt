/*
 * Pairs a policy version number with a revision number; neither field may be null.
 */
package com.jalritor.fieldservice.network

data class RequirementConfiguration(
  val policyVersion: Int,
  val revision: Int
)
