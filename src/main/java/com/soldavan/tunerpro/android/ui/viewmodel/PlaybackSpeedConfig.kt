/*
 * Rounds any playback speed to the nearest of five fixed options and gives that option's display
 * label.
 */
package com.soldavan.tunerpro.android.ui.viewmodel

object PlaybackSpeedConfig {
    val options = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.5f)
    private val labels = listOf("0.25x", "0.5x", "0.75x", "1.0x", "1.5x")

    /**
     * On a tie the earlier option wins, because minBy keeps the first minimum; for example, 0.625
     * snaps to 0.5.
     */
    fun snap(speed: Float): Float =
        options.minBy { kotlin.math.abs(it - speed) }

    fun label(speed: Float): String {
        val snapped = snap(speed)
        val idx = options.indexOfFirst { kotlin.math.abs(it - snapped) < 0.0001f }
        return if (idx >= 0) labels[idx] else "${snapped}x"
    }
}
