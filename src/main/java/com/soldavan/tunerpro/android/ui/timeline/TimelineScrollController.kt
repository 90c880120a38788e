/*
 * Keeps a horizontal scroll offset bounded so a cursor drawn at baseX plus the offset stays
 * between the left padding and the canvas width minus the right padding. While time moves forward,
 * the offset is advanced at pixelsPerMs and then re-clamped.
 */
package com.soldavan.tunerpro.android.ui.timeline

class TimelineScrollController(
    private val cursorLeftPaddingPx: Float,
    private val cursorRightPaddingPx: Float,
) {
    fun clampOffsetForCursor(
        canvasWidthPx: Float,
        baseX: Float,
        proposedOffset: Float,
    ): Float {
        val minOffset = cursorLeftPaddingPx - baseX
        val maxOffset = canvasWidthPx - cursorRightPaddingPx - baseX
        // When the paddings exceed the width, the bounds swap. Example: width 100, paddings 60 and
        // 60, baseX 0 give min 60 and max 40, so the offset is clamped to [40, 60].
        return if (minOffset <= maxOffset) {
            proposedOffset.coerceIn(minOffset, maxOffset)
        } else {
            proposedOffset.coerceIn(maxOffset, minOffset)
        }
    }

    fun advanceOffsetWithCursor(
        canvasWidthPx: Float,
        previousTimeMs: Long,
        currentTimeMs: Long,
        pixelsPerMs: Float,
        baseCursorXAtCurrent: Float,
        currentOffset: Float,
    ): Float {
        // Backward time returns the offset unchanged and unclamped.
        if (currentTimeMs < previousTimeMs) return currentOffset
        val deltaMs = currentTimeMs - previousTimeMs
        return clampOffsetForCursor(
            canvasWidthPx = canvasWidthPx,
            baseX = baseCursorXAtCurrent,
            proposedOffset = currentOffset + (deltaMs * pixelsPerMs),
        )
    }
}
