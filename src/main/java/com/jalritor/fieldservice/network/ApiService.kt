/*
 * Declares the Retrofit contract for the field service backend, with each suspend method mapping
 * to one HTTP call. No path starts with a slash, so each path resolves against the path of the
 * Retrofit base URL. Every call except checkHealth and login takes the full Authorization header
 * value as an argument, so the caller keeps the token and passes it in each time. The parameters
 * are named auth, authorization or token, but all of them fill the same header. Bodies and results
 * go through the converter the Retrofit instance is built with, except raw RequestBody uploads and
 * ResponseBody downloads. Results are plain types rather than Response, so a non-2xx status
 * surfaces as an HttpException thrown from the suspend call.
 */
package com.jalritor.fieldservice.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * Sends no Authorization header, so it can be called before any login to check that the server
     * answers.
     */
    @GET("health")
    suspend fun checkHealth(): HealthResponse

    /**
     * Also sends no Authorization header, unlike every call declared below it.
     */
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @GET("api/capabilities")
    suspend fun capabilities(@Header("Authorization") auth: String): CapabilityListResponse

    @POST("api/users")
    suspend fun createUser(
        @Header("Authorization") authorization: String,
        @Body request: CreateUserRequest,
    ): CreateUserResponse

    @GET("api/users")
    suspend fun users(@Header("Authorization") authorization: String): UserDirectoryResponse

    /**
     * Retrofit URL-encodes the id before placing it in the path, so callers pass the raw user id.
     */
    @POST("api/users/{id}/status")
    suspend fun employeeStatus(@Header("Authorization") auth: String, @Path("id") id: String, @Body request: EmployeeStatusRequest): StatusResult

    /**
     * The body defaults to an empty map, so Kotlin callers can trigger this action without
     * building a request object.
     */
    @POST("api/users/{id}/password-setup-link")
    suspend fun passwordSetupLink(@Header("Authorization") auth: String, @Path("id") id: String, @Body request: Map<String, String> = emptyMap()): StatusResult

    @POST("api/auth/password/change")
    suspend fun changeOwnPassword(@Header("Authorization") auth: String, @Body request: PasswordChangeRequest): StatusResult

    @GET("api/skill-requests")
    suspend fun skillRequests(@Header("Authorization") auth: String): SkillRequestsResponse

    @GET("api/skill-requests/me")
    suspend fun ownSkills(@Header("Authorization") auth: String): OwnSkillsResponse

    @POST("api/skill-requests")
    suspend fun proposeSkills(@Header("Authorization") auth: String, @Body request: SkillProposal): StatusResult

    /**
     * Reviews one skill request by id with a SkillReview body, the same body type that
     * reviewSiteLeave sends.
     */
    @POST("api/skill-requests/{id}/review")
    suspend fun reviewSkills(@Header("Authorization") auth: String, @Path("id") id: String, @Body request: SkillReview): StatusResult

    /**
     * Like passwordSetupLink, it sends an empty map unless the caller supplies a body.
     */
    @POST("api/skill-requests/{id}/withdraw")
    suspend fun withdrawSkills(@Header("Authorization") auth: String, @Path("id") id: String, @Body request: Map<String, String> = emptyMap()): StatusResult

    @GET("api/service-requirements/jobs/{id}")
    suspend fun requirements(@Header("Authorization") authorization: String, @Path("id") id: String): JobRequirementsResponse

    /**
     * Both path segments are required: id selects the job and item selects the requirement within
     * it.
     */
    @POST("api/service-requirements/jobs/{id}/items/{item}")
    suspend fun respondRequirement(@Header("Authorization") authorization: String, @Path("id") id: String, @Path("item") item: String, @Body request: RequirementRequest): RequirementSaved

    /**
     * Retrofit leaves out any query parameter whose value is null, so with both defaults the
     * request carries neither beforeAt nor beforeId.
     */
    @GET("api/service-requirements/jobs/{id}/items/{item}/evidence")
    suspend fun requirementEvidence(@Header("Authorization") authorization: String, @Path("id") id: String, @Path("item") item: String, @Query("beforeAt") beforeAt: String? = null, @Query("beforeId") beforeId: String? = null): EvidenceListResponse

    /**
     * Retrofit sends the RequestBody as-is, without the converter, so the caller sets its media
     * type. The Int version travels as text in X-Job-Version and the name travels in
     * X-Evidence-Name, next to the request path segment.
     */
    @POST("api/service-requirements/jobs/{id}/items/{item}/evidence/{request}")
    suspend fun uploadRequirementEvidence(@Header("Authorization") authorization: String, @Path("id") id: String, @Path("item") item: String, @Path("request") request: String, @Header("X-Job-Version") version: Int, @Header("X-Evidence-Name") name: String, @Body bytes: RequestBody): RequirementSaved

    @GET("api/service-requirements/jobs/{id}/evidence/{evidence}")
    suspend fun requirementPhoto(@Header("Authorization") authorization: String, @Path("id") id: String, @Path("evidence") evidence: String): ResponseBody

    /**
     * Looks up a requirement receipt by the request value alone, with no job id in the path.
     */
    @GET("api/service-requirements/receipts/{request}")
    suspend fun requirementReceipt(@Header("Authorization") authorization: String, @Path("request") request: String): RequirementReceiptResponse

    @POST("api/customer-job-updates/completions/{id}/recheck")
    suspend fun customerWorkRecheck(@Header("Authorization") token: String, @Path("id") id: String, @Body request: CustomerWorkRecheck): StatusResult

    @GET("api/customer-job-updates/jobs/{id}")
    suspend fun customerJobUpdates(@Header("Authorization") token: String, @Path("id") id: String): CustomerJobUpdatesResponse

    @GET("api/customer-job-updates/management")
    suspend fun customerWorkManagement(@Header("Authorization") token: String): CustomerManagementResponse

    @GET("api/site-presence/review")
    suspend fun siteReviews(@Header("Authorization") token: String): SiteReviewResponse

    @GET("api/site-presence/jobs/{id}")
    suspend fun sitePresence(@Header("Authorization") token: String, @Path("id") id: String): SitePresenceResponse

    @POST("api/site-presence/jobs/{id}/leave")
    suspend fun requestSiteLeave(@Header("Authorization") token: String, @Path("id") id: String, @Body request: SiteLeaveRequest): StatusResult

    /**
     * Uses SkillReview as its body, so a site-leave review sends the same fields as a skill
     * review.
     */
    @POST("api/site-presence/requests/{id}/review")
    suspend fun reviewSiteLeave(@Header("Authorization") token: String, @Path("id") id: String, @Body request: SkillReview): StatusResult

    @GET("api/jobs")
    suspend fun listJobs(@Header("Authorization") authorization: String): JobListResponse

    /**
     * q and state are always sent, while cursor is left out of the query when null, so a first
     * call can omit it.
     */
    @GET("api/jobs/search")
    suspend fun searchJobs(@Header("Authorization") authorization: String, @Query("q") query: String, @Query("state") state: String, @Query("cursor") cursor: String? = null): JobSearchResponse

    @POST("api/jobs")
    suspend fun createJob(
        @Header("Authorization") authorization: String,
        @Body request: CreateJobRequest,
    ): CreateJobResponse

    /**
     * Fetching, creating, assigning and progressing a job all decode into CreateJobResponse, so
     * callers handle the same result shape for each.
     */
    @GET("api/jobs/{id}")
    suspend fun job(@Header("Authorization") authorization: String, @Path("id") id: String): CreateJobResponse

    @POST("api/jobs/{id}/assignment")
    suspend fun assignJob(@Header("Authorization") authorization: String, @Path("id") jobId: String, @Body request: AssignJobRequest): CreateJobResponse

    /**
     * Fetches the ProgressReceipt for one assignment requestId of the given job.
     */
    @GET("api/jobs/{id}/assignment/{requestId}/receipt")
    suspend fun assignmentReceipt(@Header("Authorization") authorization: String, @Path("id") jobId: String, @Path("requestId") requestId: String): ProgressReceipt

    @POST("api/jobs/{id}/reject")
    suspend fun rejectJob(@Header("Authorization") auth: String, @Path("id") id: String, @Body request: RejectJobRequest): StatusResult

    @GET("api/jobs/{id}/rejections")
    suspend fun jobRejections(@Header("Authorization") auth: String, @Path("id") id: String): RejectionHistoryResponse

    @POST("api/jobs/{id}/progress")
    suspend fun updateJobProgress(
        @Header("Authorization") authorization: String,
        @Path("id") jobId: String,
        @Body request: JobProgressRequest,
    ): CreateJobResponse

    /**
     * Of the three receipt lookups, only this one has no job id in the path, just the requestId.
     */
    @GET("api/jobs/creation/{requestId}/receipt")
    suspend fun creationReceipt(@Header("Authorization") authorization: String, @Path("requestId") requestId: String): ProgressReceipt

    /**
     * Takes the same shape as assignmentReceipt but under the job's progress path, and also
     * decodes into ProgressReceipt.
     */
    @GET("api/jobs/{id}/progress/{requestId}/receipt")
    suspend fun progressReceipt(@Header("Authorization") authorization: String, @Path("id") jobId: String, @Path("requestId") requestId: String): ProgressReceipt

    @GET("api/jobs/options")
    suspend fun jobOptions(@Header("Authorization") authorization: String): JobOptionsResponse

    /**
     * Location uploads decode into their own LocationUpdateResponse rather than the ActionResponse
     * that operations actions use.
     */
    @POST("api/technicians/location")
    suspend fun updateLocation(
        @Header("Authorization") authorization: String,
        @Body request: LocationUpdateRequest,
    ): LocationUpdateResponse

    @GET("api/duty/status")
    suspend fun dutyStatus(@Header("Authorization") authorization: String): DutyResponse

    /**
     * Start and end carry no body, only the Authorization header, and like the status query they
     * return DutyResponse.
     */
    @POST("api/duty/start")
    suspend fun startDuty(@Header("Authorization") authorization: String): DutyResponse

    @POST("api/duty/end")
    suspend fun endDuty(@Header("Authorization") authorization: String): DutyResponse

    /**
     * Availability changes and shift extensions report back only through ActionResponse's optional
     * status and message.
     */
    @POST("api/operations/availability")
    suspend fun availability(@Header("Authorization") authorization: String, @Body request: AvailabilityRequest): ActionResponse

    @POST("api/operations/shift-extensions")
    suspend fun extendShift(@Header("Authorization") authorization: String, @Body request: ShiftExtensionRequest): ActionResponse

    @GET("api/operations/shift-extensions")
    suspend fun shiftExtensions(@Header("Authorization") authorization: String): ShiftHistoryResponse

    @GET("api/operations/team")
    suspend fun team(@Header("Authorization") authorization: String): TeamResponse

    @GET("api/operations/priority-services")
    suspend fun priorityServices(@Header("Authorization") authorization: String): PriorityServicesResponse

    /**
     * Accept and decline send different body types but both decode into PriorityServiceAction.
     */
    @POST("api/operations/priority-services/{id}/accept")
    suspend fun acceptPriorityService(@Header("Authorization") authorization: String, @Path("id") id: String, @Body request: PriorityServiceAccept): PriorityServiceAction

    @POST("api/operations/priority-services/{id}/decline")
    suspend fun declinePriorityService(@Header("Authorization") authorization: String, @Path("id") id: String, @Body request: PriorityServiceDecision): PriorityServiceAction

    /**
     * As with job search, a null cursor is left out of the query.
     */
    @GET("api/operations/alerts")
    suspend fun staffAlerts(@Header("Authorization") authorization: String, @Query("cursor") cursor: String? = null): StaffAlertResponse

    @GET("api/operations/duty-alerts")
    suspend fun dutyAlerts(@Header("Authorization") authorization: String): DutyAlertsResponse

    @GET("api/operations/attendance")
    suspend fun attendance(@Header("Authorization") authorization: String): AttendanceResponse

    /**
     * month is optional, and when null no month parameter is sent.
     */
    @GET("api/operations/attendance/my-history")
    suspend fun myAttendance(@Header("Authorization") authorization: String, @Query("month") month: String? = null): PersonalAttendanceResponse

    @GET("api/operations/profile")
    suspend fun profile(@Header("Authorization") authorization: String): ProfileResponse

    @POST("api/operations/attendance/corrections")
    suspend fun requestAttendanceCorrection(
        @Header("Authorization") authorization: String,
        @Body request: AttendanceCorrectionRequest,
    ): AttendanceActionResponse

    @GET("api/operations/attendance/corrections/pending")
    suspend fun attendanceCorrections(@Header("Authorization") authorization: String): AttendanceCorrectionsResponse

    /**
     * Reviews one correction by id, such as an entry returned by attendanceCorrections.
     */
    @POST("api/operations/attendance/corrections/{id}/review")
    suspend fun reviewAttendanceCorrection(
        @Header("Authorization") authorization: String,
        @Path("id") id: String,
        @Body request: AttendanceReviewRequest,
    ): AttendanceActionResponse
}
