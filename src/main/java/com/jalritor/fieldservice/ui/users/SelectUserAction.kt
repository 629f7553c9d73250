package com.jalritor.fieldservice.ui.users

import androidx.compose.runtime.MutableState

import com.jalritor.fieldservice.network.UserAccount

/**
 * Callback bound to one user; each call writes that user into the shared selected state.
 */
internal class SelectUserAction(
    private val user: UserAccount,
    private val selected: MutableState<UserAccount?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = user
    }
}
