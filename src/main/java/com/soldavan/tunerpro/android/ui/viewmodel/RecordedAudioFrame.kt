/*
 * Pairs one block of audio samples with its millisecond timestamp.
 */
package com.soldavan.tunerpro.android.ui.viewmodel

data class RecordedAudioFrame(
    val timestampMs: Long,
    val samples: FloatArray
)
