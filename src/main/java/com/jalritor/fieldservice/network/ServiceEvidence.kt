/*
 * Records one uploaded evidence file: its job, item, digest, size, dimensions and uploader.
 */
package com.jalritor.fieldservice.network

data class ServiceEvidence(
    val id: String, val jobId: String, val itemId: String, val filename: String,
    val sha256: String, val byteSize: Int, val width: Int, val height: Int,
    val actorName: String, val uploadedAt: String
)
