/*
 * Holds a create-job reply: nullable status, message and job.
 */
package com.jalritor.fieldservice.network

data class CreateJobResponse(
    val status: String?,
    val message: String?,
    val job: Job?
)
