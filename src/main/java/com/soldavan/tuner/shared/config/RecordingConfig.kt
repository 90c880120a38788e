/*
 * Holds one shared volume threshold for starting a recording.
 */
package com.soldavan.tuner.shared.config

/**
 * 録音開始・終了の共通設定
 */
object RecordingConfig {
    const val RECORDING_START_VOLUME_THRESHOLD: Float = 0.01f
}
