/*
 * Builds the inside of a button row: a FieldGlyph, a fixed spacer and a text label, shown inside a
 * Row, since each lambda extends RowScope.
 */
package com.jalritor.fieldservice.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row contents for the call, directions and view-job buttons.
 */
internal val callButtonContent: @Composable RowScope.() -> Unit = {
    FieldGlyph(FieldIcon.CALL, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
    Spacer(Modifier.width(6.dp))
    Text("Call")
}

internal val directionsButtonContent: @Composable RowScope.() -> Unit = {
    FieldGlyph(FieldIcon.PLACE, Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
    Spacer(Modifier.width(6.dp))
    Text("Directions")
}

/**
 * Unlike the other two, the label comes first, and the weighted spacer takes all leftover width,
 * which pushes the arrow to the far end; weight is only available because this runs in RowScope.
 */
internal val viewJobButtonContent: @Composable RowScope.() -> Unit = {
    Text("View job")
    Spacer(Modifier.weight(1f))
    FieldGlyph(FieldIcon.ARROW, tint = MaterialTheme.colorScheme.onPrimary)
}
