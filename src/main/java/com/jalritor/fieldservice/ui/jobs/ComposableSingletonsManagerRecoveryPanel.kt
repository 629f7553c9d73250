package com.jalritor.fieldservice.ui.jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels and dialog texts used by the manager recovery panel.
internal val singleton_Button_4RowScope: @Composable RowScope.() -> Unit = {
    Text("Check saved status")
}

/**
 * Each label is a top-level val, so its lambda is created once and the same instance is passed on
 * every recomposition, which lets Compose skip unchanged button content.
 */
internal val singleton_Button_5RowScope: @Composable RowScope.() -> Unit = {
    Text("Retry saved attempt")
}

internal val singleton_Button_1RowScope: @Composable RowScope.() -> Unit = {
    Text("Remove saved attempt")
}

internal val singleton_Button_RowScope: @Composable RowScope.() -> Unit = {
    Text("Remove attempt")
}

internal val singleton_Button_3RowScope: @Composable RowScope.() -> Unit = {
    Text("Keep attempt")
}

internal val singleton_Text_Composable: @Composable () -> Unit = {
    Text("Remove this saved attempt?")
}

internal val singleton_Text_Composable1: @Composable () -> Unit = {
    Text("This only removes retry information from this phone. It does not undo a job or assignment already saved on the server. Review the job before removing an uncertain attempt.")
}

internal val singleton_Button_2RowScope: @Composable RowScope.() -> Unit = {
    Text("Remove earlier attempt")
}

internal val singleton_Button_6RowScope: @Composable RowScope.() -> Unit = {
    Text("Remove earlier information")
}

/**
 * Same text as singleton_Button_3RowScope but a separate value, so editing one leaves the other
 * unchanged.
 */
internal val singleton_Button_7RowScope: @Composable RowScope.() -> Unit = {
    Text("Keep attempt")
}

internal val singleton_Text_Composable2: @Composable () -> Unit = {
    Text("Remove earlier retry information?")
}

internal val singleton_Text_Composable3: @Composable () -> Unit = {
    Text("First verify the job on the original server. Removing this phone's record does not cancel or undo work already saved there.")
}
