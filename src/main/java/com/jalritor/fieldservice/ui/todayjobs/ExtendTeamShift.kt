/*
 * Sends a shift extension for one team member and then refreshes the team list, reporting results
 * through shared Compose state. loadTeam starts its own coroutine in scope, so the reload can
 * finish after extendTeamShift has returned. Both functions put errors other than cancellation
 * into message.
 */
package com.jalritor.fieldservice.ui.todayjobs

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.RetrofitClient
import com.jalritor.fieldservice.network.ShiftExtensionRequest
import com.jalritor.fieldservice.network.TeamMember
import com.jalritor.fieldservice.ui.jobs.jobError

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun extendTeamShift(
    member: TeamMember,
    hours: MutableState<String>,
    reason: MutableState<String>,
    message: MutableState<String?>,
    selected: MutableState<TeamMember?>,
    scope: CoroutineScope,
    team: MutableState<List<TeamMember>>,
    busy: MutableState<Boolean>
) {
    try {
        // One timestamp is used for both ends, so hours "2" gives a window from now to now plus
        // 7200 seconds; a non-numeric hours value makes toLong throw into the generic catch.
        val now = Instant.now()

        RetrofitClient.apiService.extendShift(
            "Bearer ${RetrofitClient.authToken}",
            ShiftExtensionRequest(
                technicianId = member.id,
                startsAt = now.toString(),
                endsAt = now.plusSeconds(hours.value.toLong() * 3600L).toString(),
                reason = reason.value.trim()
            )
        ).also { response ->
            message.value = response.message
        }

        selected.value = null
        loadTeam(scope, team, message)
    } catch (exception: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of becoming an error
        // message.
        throw exception
    } catch (exception: Exception) {
        message.value = jobError(exception)
    } finally {
        // Runs after success, failure and cancellation alike, so busy is always reset.
        busy.value = false
    }
}

/**
 * Reloads the team list; on failure the previous list stays and only the message changes.
 */
fun loadTeam(scope: CoroutineScope, team: MutableState<List<TeamMember>>, message: MutableState<String?>) {
    scope.launch {
        try {
            // A null team in the response becomes an empty list.
            team.value = RetrofitClient.apiService.team("Bearer ${RetrofitClient.authToken}").team ?: emptyList()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            message.value = jobError(exception)
        }
    }
}
