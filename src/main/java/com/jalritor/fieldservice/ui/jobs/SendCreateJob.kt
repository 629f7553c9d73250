/*
 * Sends a create-job request, using the stored token as a Bearer header.
 */
package com.jalritor.fieldservice.ui.jobs

import com.jalritor.fieldservice.network.CreateJobRequest
import com.jalritor.fieldservice.network.CreateJobResponse
import com.jalritor.fieldservice.network.RetrofitClient

internal suspend fun sendCreateJob(
    request: CreateJobRequest,
) : CreateJobResponse {
    // A missing token fails fast, before any request is made, and asks the user to log in again.
    val token = RetrofitClient.authToken
        ?: throw IllegalStateException("Please log in again")
    return RetrofitClient.apiService.createJob(
        "Bearer $token",
        request
    )
}
