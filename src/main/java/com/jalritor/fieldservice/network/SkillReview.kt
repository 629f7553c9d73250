/*
 * Pairs a decision string with its reason; both fields are required.
 */
package com.jalritor.fieldservice.network

data class SkillReview(
    val decision: String,
    val reason: String
)
