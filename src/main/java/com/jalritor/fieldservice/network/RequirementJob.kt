/*
 * Identifies a job by id and job number, along with its status and assignment version.
 */
package com.jalritor.fieldservice.network

data class RequirementJob(
  val id: String,
  val jobNumber: String,
  val status: String,
  val assignmentVersion: Int
)
