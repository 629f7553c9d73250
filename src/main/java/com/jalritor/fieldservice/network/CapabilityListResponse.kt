/*
 * Wraps a status and a list of skill options, both of which may be null.
 */
package com.jalritor.fieldservice.network

data class CapabilityListResponse(val status: String?, val skills: List<SkillOption>?)
