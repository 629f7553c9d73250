/*
 * Data record of id, owner, server, url and creation time; equality compares all five fields.
 */
package com.jalritor.fieldservice.ui.jobs

data class PendingClientLocation(
    val id: String,
    val owner: String,
    val server: String,
    val url: String,
    val createdAt: Long,
)
