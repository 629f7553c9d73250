/*
 * Paints solid bands over every screen edge the system navigation bar occupies, so content laid
 * out edge to edge does not show through it. The navigation bar insets are read during composition
 * and resolved to pixels inside the draw block. Each edge with a nonzero inset then gets a
 * rectangle in NavigationBarBackground, the same color the theme assigns to the window's
 * navigation bar, so the painted band and the system bar match.
 */
package com.jalritor.fieldservice.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection

/**
 * Shared with the theme, which sets it as the window's navigation bar color; changing it here
 * changes both.
 */
val NavigationBarBackground = Color(0xFF202024)

@Composable
fun NavigationBarProtection() {
    // Holds the live insets object; its pixel values are resolved later in the draw block, against
    // the canvas size.
    val navigationBars = WindowInsets.navigationBars
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    Canvas(modifier = Modifier.fillMaxSize()) {
        // Insets arrive in pixels and are clamped to the canvas, so a 48px bottom inset on a
        // 30px-tall canvas draws only 30px instead of spilling past it; left and right need the
        // layout direction to resolve.
        val left = navigationBars.getLeft(density, layoutDirection).toFloat().coerceIn(0f, size.width)
        val right = navigationBars.getRight(density, layoutDirection).toFloat().coerceIn(0f, size.width)
        val top = navigationBars.getTop(density).toFloat().coerceIn(0f, size.height)
        val bottom = navigationBars.getBottom(density).toFloat().coerceIn(0f, size.height)

        // Each edge is checked on its own, so any edge with an inset gets a band and an edge with
        // a zero inset draws nothing.
        if (left > 0f) {
            drawRect(
                color = NavigationBarBackground,
                topLeft = Offset.Zero,
                size = androidx.compose.ui.geometry.Size(left, size.height)
            )
        }
        // Anchored at the right edge: with a 1080px-wide canvas and a 63px inset the band starts
        // at x = 1017.
        if (right > 0f) {
            drawRect(
                color = NavigationBarBackground,
                topLeft = Offset(size.width - right, 0f),
                size = androidx.compose.ui.geometry.Size(right, size.height)
            )
        }
        if (top > 0f) {
            drawRect(
                color = NavigationBarBackground,
                topLeft = Offset.Zero,
                size = androidx.compose.ui.geometry.Size(size.width, top)
            )
        }
        // Anchored at the bottom: with a 2000px-tall canvas and a 126px inset the band starts at y
        // = 1874.
        if (bottom > 0f) {
            drawRect(
                color = NavigationBarBackground,
                topLeft = Offset(0f, size.height - bottom),
                size = androidx.compose.ui.geometry.Size(size.width, bottom)
            )
        }
    }
}
