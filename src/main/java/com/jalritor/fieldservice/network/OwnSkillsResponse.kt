/*
 * Holds a skills reply in which every field is nullable, so any of them may be absent.
 */
package com.jalritor.fieldservice.network

data class OwnSkillsResponse(
  val status: String?,
  val skills: List<SkillOption>?,
  val approved: List<SkillOption>?,
  val requests: List<SkillRequestItem>?,
)
