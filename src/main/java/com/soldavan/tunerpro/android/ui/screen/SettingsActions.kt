package com.soldavan.tunerpro.android.ui.screen

import androidx.compose.runtime.MutableState

import com.soldavan.tuner.shared.music.KeySignatureTable
import com.soldavan.tuner.shared.music.Mode
import com.soldavan.tuner.shared.music.TemperamentKind
import com.soldavan.tunerpro.android.ui.viewmodel.AppLanguage
import com.soldavan.tunerpro.android.ui.viewmodel.TunerSettings
import com.soldavan.tunerpro.android.ui.viewmodel.VolumeThresholdLevel

/**
 * Labels and draft edits behind SettingsCardContent and SettingsSheetContent. Every edit writes
 * only into the draft, which the caller applies or discards.
 */
internal fun settingTitle(item: SettingItem, uiText: UiText): String = when (item) {
    SettingItem.PITCH_STANDARD -> uiText.pitchStandard
    SettingItem.TONALITY -> uiText.tonality
    SettingItem.TEMPERAMENT -> uiText.temperament
    SettingItem.VOLUME_THRESHOLD -> uiText.volumeThreshold
    // 这两项没有对应的 UiText 字段，使用固定文本
    SettingItem.AUTO_STOP_SILENCE_THRESHOLD -> "自动停止静音阈值"
    SettingItem.LANGUAGE -> uiText.language
    SettingItem.PRO_MODE -> "Pro 模式"
}

internal fun itemValueText(uiText: UiText, draftSettings: MutableState<TunerSettings>, item: SettingItem): String {
    val s = draftSettings.value
    return when (item) {
        SettingItem.PITCH_STANDARD -> frequencyLabel(s.a4FrequencyHz.toInt())
        SettingItem.TONALITY -> "${keyLabel(s.key)} ${if (s.mode == Mode.MAJOR) majorLabel(uiText) else minorLabel(uiText)}"
        SettingItem.TEMPERAMENT -> when (s.temperament) {
            TemperamentKind.EQUAL_TEMPERAMENT -> equalTemperamentLabel(uiText)
            TemperamentKind.JUST_INTONATION -> justIntonationLabel(uiText)
            TemperamentKind.PYTHAGOREAN -> pythagoreanLabel(uiText)
        }
        SettingItem.VOLUME_THRESHOLD -> levelLabel(uiText, s.volumeThresholdLevel)
        SettingItem.AUTO_STOP_SILENCE_THRESHOLD -> levelLabel(uiText, s.autoStopSilenceThresholdLevel)
        SettingItem.LANGUAGE -> if (s.language == AppLanguage.EN_US) englishLabel(uiText) else chineseLabel(uiText)
        SettingItem.PRO_MODE -> if (s.isPro) "已开启" else "已关闭"
    }
}

private fun levelLabel(uiText: UiText, level: VolumeThresholdLevel): String = when (level) {
    VolumeThresholdLevel.LOW -> uiText.low
    VolumeThresholdLevel.MEDIUM -> uiText.medium
    VolumeThresholdLevel.HIGH -> uiText.high
}

private fun MutableState<TunerSettings>.edit(change: TunerSettings.() -> TunerSettings) {
    value = value.change()
}

internal fun equalTemperamentLabel(uiText: UiText) = uiText.temperamentEqual
internal fun justIntonationLabel(uiText: UiText) = uiText.temperamentJust
internal fun pythagoreanLabel(uiText: UiText) = uiText.temperamentPythagorean
internal fun selectEqualTemperament(draft: MutableState<TunerSettings>) = draft.edit { copy(temperament = TemperamentKind.EQUAL_TEMPERAMENT) }
internal fun selectJustIntonation(draft: MutableState<TunerSettings>) = draft.edit { copy(temperament = TemperamentKind.JUST_INTONATION) }
internal fun selectPythagorean(draft: MutableState<TunerSettings>) = draft.edit { copy(temperament = TemperamentKind.PYTHAGOREAN) }

internal fun onPitchChanged(draft: MutableState<TunerSettings>, newValue: Float) = draft.edit { copy(a4FrequencyHz = newValue.toDouble()) }
internal fun setA4Frequency(draft: MutableState<TunerSettings>, hz: Int) = draft.edit { copy(a4FrequencyHz = hz.toDouble()) }
internal fun frequencyLabel(hz: Int) = "$hz Hz"

internal fun chineseLabel(uiText: UiText) = uiText.zhCn
internal fun englishLabel(uiText: UiText) = uiText.enUs
internal fun selectChinese(draft: MutableState<TunerSettings>) = draft.edit { copy(language = AppLanguage.ZH_CN) }
internal fun selectEnglish(draft: MutableState<TunerSettings>) = draft.edit { copy(language = AppLanguage.EN_US) }

internal fun volumeLowLabel(uiText: UiText) = uiText.low
internal fun volumeMediumLabel(uiText: UiText) = uiText.medium
internal fun volumeHighLabel(uiText: UiText) = uiText.high
internal fun selectVolumeLow(draft: MutableState<TunerSettings>) = draft.edit { copy(volumeThresholdLevel = VolumeThresholdLevel.LOW) }
internal fun selectVolumeMedium(draft: MutableState<TunerSettings>) = draft.edit { copy(volumeThresholdLevel = VolumeThresholdLevel.MEDIUM) }
internal fun selectVolumeHigh(draft: MutableState<TunerSettings>) = draft.edit { copy(volumeThresholdLevel = VolumeThresholdLevel.HIGH) }

internal fun autoStopLowLabel(uiText: UiText) = uiText.low
internal fun autoStopMediumLabel(uiText: UiText) = uiText.medium
internal fun autoStopHighLabel(uiText: UiText) = uiText.high
internal fun selectAutoStopLow(draft: MutableState<TunerSettings>) = draft.edit { copy(autoStopSilenceThresholdLevel = VolumeThresholdLevel.LOW) }
internal fun selectAutoStopMedium(draft: MutableState<TunerSettings>) = draft.edit { copy(autoStopSilenceThresholdLevel = VolumeThresholdLevel.MEDIUM) }
internal fun selectAutoStopHigh(draft: MutableState<TunerSettings>) = draft.edit { copy(autoStopSilenceThresholdLevel = VolumeThresholdLevel.HIGH) }

internal fun majorLabel(uiText: UiText) = uiText.major
internal fun minorLabel(uiText: UiText) = uiText.minor

/**
 * Switches the draft to the mode whose key list this is. The key stays when that list holds it,
 * otherwise the list's first key is taken, since KeySignatureTable throws for a key its mode lacks.
 */
internal fun selectKeyList(keys: List<String>, draft: MutableState<TunerSettings>) = draft.edit {
    val newMode = if (keys.all { it in KeySignatureTable.MAJOR_KEY_SIGNATURES }) Mode.MAJOR else Mode.MINOR
    copy(mode = newMode, key = if (key in keys) key else keys.first())
}

internal fun selectKey(key: String, draft: MutableState<TunerSettings>) = draft.edit { copy(key = key) }
internal fun keyLabel(key: String) = key

internal fun toggleProRow(draft: MutableState<TunerSettings>) = draft.edit { copy(isPro = !isPro) }
internal fun onProModeChanged(draft: MutableState<TunerSettings>, checked: Boolean) = draft.edit { copy(isPro = checked) }
