package com.soldavan.tuner.shared.model

/**
 * 解析したピッチデータ
 */
data class PitchData(
    val timestamp: Long,         // 時間（ミリ秒）
    val frequency: Double,       // 周波数 (Hz)
    val noteName: String,        // 音名 (例: "A4", "C#5")
    val deviation: Double,       // 音程のずれ（セント単位）
    val confidence: Double,      // 周波数の信頼度
    val voiceIndex: Int = 0      // 音の順番
)
