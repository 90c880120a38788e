/*
 * Picks a Material 3 color scheme and wraps the content in MaterialTheme with
 * ViolinTunerTypography. Outside edit mode, a SideEffect paints the status bar with the chosen
 * scheme's background color.
 */
package com.soldavan.tunerpro.android.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Fixed dark scheme built from the palette tokens. It is used whenever dynamic color is off or the
 * SDK is below S, even when darkTheme is false.
 */
private val DarkColorScheme = darkColorScheme(
    primary = PitchAccurate,
    onPrimary = TextPrimary,
    secondary = TextSecondary,
    onSecondary = TextPrimary,
    background = BackgroundPrimary,
    onBackground = TextPrimary,
    surface = BackgroundCard,
    onSurface = TextPrimary
)

@Composable
fun ViolinTunerTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes require Android 12 (S). Here darkTheme only chooses between the dynamic
        // dark and light variants.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        else -> {
            DarkColorScheme
        }
    }
    val view = LocalView.current
    // Skipped in previews, where view.context may not be an Activity and the cast below would
    // fail.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            // Status bar icons stay light, for a dark background, even if a light dynamic scheme
            // was picked.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = ViolinTunerTypography,
        content = content
    )
}
