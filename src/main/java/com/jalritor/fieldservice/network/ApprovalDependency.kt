/*
 * Describes one approval step with its revision, state, note and last actor.
 */
package com.jalritor.fieldservice.network

data class ApprovalDependency(
    val id: String,
    val label: String,
    val current: Boolean,
    val revision: Int?,
    val state: String?,
    val note: String?,
    val actorName: String?,
    val updatedAt: String?,
)
