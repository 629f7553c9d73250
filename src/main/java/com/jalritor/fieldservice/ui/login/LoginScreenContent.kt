/*
 * Holds the screen's header, field labels, button labels, transfer panel and footer as composable
 * lambdas stored once in a singleton object, so callers pass the same instances rather than
 * building new ones on each recomposition. The receiver type decides where each one can run:
 * LazyItemScope ones run as lazy-list items, RowScope ones run inside a Row-scoped slot, and
 * receiverless ones run in any composable slot.
 */
package com.jalritor.fieldservice.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.jalritor.fieldservice.R

/**
 * Shared composable lambdas used by LoginScreen.
 */
object LoginScreenContent {
    // Header with logo, brand line, title and subtitle.
    internal val header: @Composable LazyItemScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The Column spaces its four children 12 dp apart, giving three gaps of 36 dp in
            // total; size comes before clip, so the 18 dp rounded corners cut the 68 dp square.
            Image(
                painter = painterResource(R.drawable.mmes_launcher_art),
                contentDescription = "Contoso",
                modifier = Modifier
                    .size(68.dp)
                    .clip(RoundedCornerShape(18.dp)),
            )
            // Drawn in the theme's primary color, while the subtitle below uses onSurfaceVariant.
            Text(
                text = "CONTOSO · FIELD SERVICE",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "Let’s get to work.",
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                text = "Your jobs, your team and your day—in one place.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * Has no receiver, unlike the RowScope button labels below, so any plain composable slot can
     * invoke it.
     */
    internal val employeeIdLabel: @Composable () -> Unit = {
        Text("Employee ID")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    internal val serverConnectionButton: @Composable RowScope.() -> Unit = {
        Text("Server connection")
    }

    internal val moveSavedWorkButton: @Composable RowScope.() -> Unit = {
        Text("Move saved work")
    }

    /**
     * Gives WorkTransferPanel a LazyItemScope receiver so it can be passed as lazy-list item
     * content; the receiver itself goes unused.
     */
    internal val workTransferPanel: @Composable LazyItemScope.() -> Unit = {
        WorkTransferPanel()
    }

    /**
     * Uses bodySmall and the muted onSurfaceVariant color from the active theme.
     */
    internal val footer: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Authorized Contoso personnel only",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
