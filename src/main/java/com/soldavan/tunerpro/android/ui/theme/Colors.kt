package com.soldavan.tunerpro.android.ui.theme

import androidx.compose.ui.graphics.Color

// Colors for pitch states
val PitchAccurate = Color(0xFF4CAF50) // Green - in tune
/**
 * Sharp shades keep red at full and lower green and blue together by 0x32 per step, light to
 * darkest.
 */
val PitchSharpLight = Color(0xFFFFC8C8) // Light red
val PitchSharpMedium = Color(0xFFFF9696) // Medium red
val PitchSharpDeep = Color(0xFFFF6464) // Red
val PitchSharpDarkest = Color(0xFFFF3232) // Deep red
/**
 * Flat shades mirror the sharp scale with red and blue swapped, so matching steps have equal
 * depth.
 */
val PitchFlatLight = Color(0xFFC8C8FF) // Light blue
val PitchFlatMedium = Color(0xFF9696FF) // Medium blue
val PitchFlatDeep = Color(0xFF6464FF) // Blue
val PitchFlatDarkest = Color(0xFF3232FF) // Deep blue

// Extended color tokens
val BackgroundPrimary = Color(0xFF1A1A1A) // Deep dark - main background
val BackgroundSecondary = Color(0xFF2A2A2A) // Secondary background
val BackgroundCard = Color(0xFF333333) // Elevated card
val TextPrimary = Color(0xFFFFFFFF) // Primary text
val TextSecondary = Color(0xFFCCCCCC) // Secondary text
val TextTertiary = Color(0xFF999999) // Tertiary text
val TextDisabled = Color(0xFF666666) // Disabled text

// Status colors
val StatusRecording = Color(0xFFFF5252) // Recording red
/**
 * Same value as PitchAccurate, which the theme also uses as primary.
 */
val StatusPlaying = Color(0xFF4CAF50) // Playing green
val StatusPaused = Color(0xFFFFC107) // Paused yellow
val StatusWarning = Color(0xFFFF9800) // Warning orange
val StatusError = Color(0xFFF44336) // Error red

// Grid and visualization
val GridLine = Color(0xFF444444) // Subtle grid line
val PitchCurve = Color(0xFF64B5F6) // Primary pitch curve
val PitchCurveSecondary = Color(0xFFFFB74D) // Secondary curve
val PitchCurveTertiary = Color(0xFFCE93D8) // Tertiary curve
