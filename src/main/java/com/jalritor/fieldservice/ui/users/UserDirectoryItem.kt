/*
 * Renders one row of a user directory in a lazy list: the caller invokes the instance with an
 * index, and it shows that account's name and ID, role and status labels, and skills for field
 * roles. A CEO viewer also gets a Select button that writes the account into the shared selected
 * state.
 */
package com.jalritor.fieldservice.ui.users

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalritor.fieldservice.network.UserAccount
import com.jalritor.fieldservice.ui.jobs.jobLabel

internal class UserDirectoryItem(
    private val items: List<UserAccount>,
    private val role: String,
    private val selected: MutableState<UserAccount?>,
) {
    @Composable
    operator fun invoke(
      scope: LazyItemScope,
      index: Int) {
        // The index must lie within items, or this throws.
        val user: UserAccount = items[index]
        Column(
          modifier = Modifier,
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Text(
            text = "${user.fullName} · ${user.employeeId}",
            style = MaterialTheme.typography.titleSmall,
          )
          val roleLabel = user.role.jobLabel()
          // Without an explicit employment status, fall back to the active flag
          val status = user.employmentStatus ?: user.isActive.let {
            if (it) {
              "ACTIVE"
            } else {
              "INACTIVE"
            }
          }
          // A null employmentStatus with isActive false gives "INACTIVE", which is then formatted
          // by jobLabel like a stored status.
          Text(
            text = "${roleLabel} · ${status.jobLabel()}",
          )
          if (user.role in listOf("FIELD_TECHNICIAN", "HELPER")) {
            // Null skills and an empty list both join to "", so the blank fallback asks for
            // confirmation.
            val skills = (user.skills ?: emptyList()).joinToString()
            Text(
              text = "Confirmed skills: ${skills.ifBlank { "None — confirmation required" }}",
            )
          }
          // This checks the viewer's role given to the class, not the listed user's role.
          if (role == "CEO") {
            OutlinedButton(
              onClick = remember(user) { { selected.value = user } },
              content = { Text("Select") },
            )
          }
        }
      }
    }
