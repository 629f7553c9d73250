/*
 * Reports true only while the shared disposed flag is unset and the current synced account equals
 * the captured one.
 */
package com.jalritor.fieldservice.ui.login

import com.jalritor.fieldservice.BackgroundJobSync
import kotlin.jvm.internal.Ref

internal class OfficeActiveCheck(
    private val disposed: Ref.BooleanRef,
    private val account: BackgroundJobSync.Account
) : () -> Boolean {
    override fun invoke(): Boolean =
        !disposed.element && BackgroundJobSync.account() == account
}
