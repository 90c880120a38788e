package com.soldavan.tunerpro.android.ui.theme

// The names the settings screens and the time picker use for Colors.kt's text colours; kept in a
// file of their own, since beside them their JVM getters would clash.
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textTertiary = TextTertiary
