/*
 * Skill choice with an id and a name; when omitted, active defaults to true and basicService to
 * false.
 */
package com.jalritor.fieldservice.network

data class SkillOption(
    val id: String,
    val name: String,
    val active: Boolean = true,
    val basicService: Boolean = false,
)
