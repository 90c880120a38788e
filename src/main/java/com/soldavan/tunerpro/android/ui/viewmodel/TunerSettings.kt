/*
 * Holds the whole tuner configuration as one immutable value.
 */
package com.soldavan.tunerpro.android.ui.viewmodel

import com.soldavan.tuner.shared.music.Mode
import com.soldavan.tuner.shared.music.TemperamentKind
import com.soldavan.tunerpro.android.BuildConfig

/**
 * The defaults are A4 at 440 Hz, C major, equal temperament, a MEDIUM volume threshold, a LOW
 * auto-stop silence threshold and a Chinese interface; isPro starts from the build flag, so Free
 * and Pro builds differ.
 */
data class TunerSettings(
    val a4FrequencyHz: Double = 440.0,
    val mode: Mode = Mode.MAJOR,
    val key: String = "C",
    val temperament: TemperamentKind = TemperamentKind.EQUAL_TEMPERAMENT,
    val volumeThresholdLevel: VolumeThresholdLevel = VolumeThresholdLevel.MEDIUM,
    val autoStopSilenceThresholdLevel: VolumeThresholdLevel = VolumeThresholdLevel.LOW,
    val language: AppLanguage = AppLanguage.ZH_CN,
    /** true = Pro 版，false = Free 版 */
    val isPro: Boolean = BuildConfig.IS_PRO,
)
