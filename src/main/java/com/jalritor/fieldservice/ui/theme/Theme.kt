/*
 * Wraps content in a Material theme, choosing a color scheme, styling the hosting activity's
 * system bars and supplying rounded shapes and typography. The scheme comes from the device's
 * dynamic palette when dynamicColor is requested on API 31 or later, and otherwise from one of two
 * fixed schemes chosen by darkTheme. After each successful composition a side effect pins the
 * navigation bar to the color NavigationBarProtection paints. It also turns off the system's
 * contrast scrim and sets the status bar icon style to match the theme.
 */
package com.jalritor.fieldservice.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/**
 * Used when darkTheme is true and dynamic color is off or unavailable; any role left unset keeps
 * the Material default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF79D7C1),
    onPrimary = Color(0xFF00382E),
    primaryContainer = Color(0xFF164E43),
    onPrimaryContainer = Color(0xFFB9F5E3),
    secondary = Color(0xFFB0CBCB),
    secondaryContainer = Color(0xFF294A52),
    onSecondaryContainer = Color(0xFFD4ECED),
    background = Color(0xFF0C1E26),
    onBackground = Color(0xFFE0ECEC),
    surface = Color(0xFF122B34),
    onSurface = Color(0xFFE0ECEC),
    surfaceVariant = Color(0xFF233E46),
    onSurfaceVariant = Color(0xFFB3C9CC),
    outline = Color(0xFF6D898D),
    outlineVariant = Color(0xFF355159),
)

/**
 * Used for the light theme without dynamic color; most roles come from the brand colors, and unset
 * roles keep Material defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = MmesTeal,
    onPrimary = Color.White,
    primaryContainer = MmesMint,
    onPrimaryContainer = Color(0xFF075044),
    secondary = MmesNavy,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE6EFF3),
    onSecondaryContainer = MmesNavy,
    tertiary = Color(0xFF806019),
    background = MmesCanvas,
    onBackground = MmesInk,
    surface = Color.White,
    onSurface = MmesInk,
    surfaceVariant = Color(0xFFEBF2F2),
    onSurfaceVariant = MmesMuted,
    error = Color(0xFFB43D45),
    outline = Color(0xFF72878B),
    outlineVariant = MmesBorder,
)

@Composable
fun MMESFieldServiceTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The dynamic branch is tested first, so darkTheme only selects between fixed schemes when
    // dynamic color does not apply; for example, dynamicColor true on API 30 falls through to the
    // darkTheme check.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    val view = LocalView.current
    // Edit mode, as in layout previews, is skipped because there is no real activity window to
    // style there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so a change in darkTheme reapplies
        // the status bar appearance.
        SideEffect {
            (view.context as? Activity)?.let { activity ->
                activity.window.navigationBarColor = NavigationBarBackground.toArgb()
                // The contrast setting exists only from API 29; turning it off keeps the system
                // from drawing a scrim over the chosen navigation bar color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    activity.window.isNavigationBarContrastEnforced = false
                }
                WindowCompat.getInsetsController(activity.window, view).apply {
                    // A light theme asks for dark status bar icons and a dark theme for light
                    // ones, while the navigation bar always asks for light icons against its fixed
                    // background.
                    isAppearanceLightStatusBars = !darkTheme
                    isAppearanceLightNavigationBars = false
                }
            }
        }
    }

    // Corner radii grow from small 10dp through medium 16dp to large 22dp; Typography is taken
    // from this package.
    MaterialTheme(
        colorScheme = colorScheme,
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(16.dp),
            large = RoundedCornerShape(22.dp),
        ),
        typography = Typography,
        content = content
    )
}
