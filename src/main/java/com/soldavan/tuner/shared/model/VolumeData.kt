package com.soldavan.tuner.shared.model

/**
 * 音量データ
 */
data class VolumeData(
    val timestamp: Long,     // 時間（ミリ秒）
    val volume: Float        // 音量
)
