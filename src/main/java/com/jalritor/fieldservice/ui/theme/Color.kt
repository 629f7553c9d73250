/*
 * Fixed brand colors that the light color scheme in the theme builds its palette from.
 */
package com.jalritor.fieldservice.ui.theme

import androidx.compose.ui.graphics.Color

val MmesTeal = Color(0xFF087F6D)
val MmesNavy = Color(0xFF123642)
val MmesMint = Color(0xFFE1F3ED)
val MmesCanvas = Color(0xFFF3F7F7)
val MmesInk = Color(0xFF17323B)
val MmesMuted = Color(0xFF586D73)
val MmesBorder = Color(0xFFD7E3E2)
