/*
 * Three loudness steps, used in settings for both the volume and auto-stop silence thresholds.
 */
package com.soldavan.tunerpro.android.ui.viewmodel

enum class VolumeThresholdLevel {
    LOW,
    MEDIUM,
    HIGH
}
