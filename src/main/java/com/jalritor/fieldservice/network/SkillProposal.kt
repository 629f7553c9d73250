/*
 * Holds a request id, chosen skill ids and a note, none nullable.
 */
package com.jalritor.fieldservice.network

data class SkillProposal(
    val requestId: String,
    val skillIds: List<String>,
    val note: String
)
