/*
 * Renders the body of a tuner settings sheet. When no setting is chosen it shows a centred hint;
 * otherwise it shows a scrollable editor for the one chosen SettingItem. Each editor reads its
 * current value from draftSettings.value, so any write to that state recomposes the chips, slider
 * and switch. Every click is passed on, together with the same draftSettings MutableState, to
 * top-level handlers such as selectKey, setA4Frequency or toggleProRow. All visible wording comes
 * from uiText or label helpers, apart from a few literal captions.
 */
package com.soldavan.tunerpro.android.ui.screen

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.soldavan.tuner.shared.music.Mode
import com.soldavan.tuner.shared.music.TemperamentKind
import com.soldavan.tunerpro.android.ui.theme.TextPrimary
import com.soldavan.tunerpro.android.ui.theme.TextSecondary
import com.soldavan.tunerpro.android.ui.theme.TextTertiary
import com.soldavan.tunerpro.android.ui.viewmodel.AppLanguage
import com.soldavan.tunerpro.android.ui.viewmodel.TunerSettings
import com.soldavan.tunerpro.android.ui.viewmodel.VolumeThresholdLevel

/**
 * The opt-ins cover FlowRow and FilterChip. As a ColumnScope extension, this must be called inside
 * a Column. A null activeSetting means nothing is selected yet. majorKeys and minorKeys supply the
 * key names offered by the tonality editor. The caller supplies scrollState, so the scroll
 * position is owned outside this composable.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.SettingsSheetContent(
    uiText: UiText,
    scrollState: ScrollState,
    activeSetting: MutableState<SettingItem?>,
    draftSettings: MutableState<TunerSettings>,
    majorKeys: List<String>,
    minorKeys: List<String>
) {
    // The Box fills the sheet and aligns content to TopStart, which is what the editor column
    // uses. The hint overrides this with its own align(Center).
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // This null check chooses between the two layouts. Both branches read activeSetting.value
        // directly, so setting it from outside switches the layout on the next recomposition.
        if (activeSetting.value == null) {
            Text(
                uiText.settingsHint,
                color = TextTertiary,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.Center)
            )
        } else {
            // Editors taller than the sheet scroll vertically through the shared scrollState.
            // Every child, including the title and the value line, is spaced 6.dp apart.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This sits in the non-null branch of the check above, so the !! assertion holds
                // here.
                val item = activeSetting.value!!
                Text(settingTitle(item, uiText), color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                // The summary line is built by itemValueText from the draft state. It therefore
                // follows every chip or slider change before any apply step.
                Text(itemValueText(uiText, draftSettings, item), color = TextSecondary, fontSize = 11.sp)

                // Only the listed SettingItem values get controls. Any other value falls to the
                // empty else, leaving just the title and value lines.
                when (activeSetting.value) {
                    SettingItem.TEMPERAMENT -> {
                        // FlowRow wraps the three temperament chips onto new lines when the sheet
                        // is too narrow for them. The chip whose TemperamentKind equals the
                        // draft's temperament shows as selected.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            FilterChip(
                                selected = draftSettings.value.temperament == TemperamentKind.EQUAL_TEMPERAMENT,
                                onClick = { selectEqualTemperament(draftSettings) },
                                label = { Text(equalTemperamentLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                            FilterChip(
                                selected = draftSettings.value.temperament == TemperamentKind.JUST_INTONATION,
                                onClick = { selectJustIntonation(draftSettings) },
                                label = { Text(justIntonationLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                            FilterChip(
                                selected = draftSettings.value.temperament == TemperamentKind.PYTHAGOREAN,
                                onClick = { selectPythagorean(draftSettings) },
                                label = { Text(pythagoreanLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                        }
                    }

                    SettingItem.PITCH_STANDARD -> {
                        // The stored A4 frequency is turned into a Float for the Slider. The label
                        // shows it truncated by toInt, so 440.9 would display as 440 Hz.
                        val sliderValue = draftSettings.value.a4FrequencyHz.toFloat()
                        Text("${sliderValue.toInt()} Hz", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        // The range is 415..445, which is 30 Hz. With steps = 29 intermediate
                        // stops plus the two ends, the slider has 31 positions, exactly 1 Hz
                        // apart. For example, the midpoint is 430 Hz. If the range changes, steps
                        // must become (high - low - 1) to keep 1 Hz spacing.
                        Slider(
                            value = sliderValue,
                            onValueChange = { newValue -> onPitchChanged(draftSettings, newValue) },
                            valueRange = 415f..445f,
                            steps = 29,
                            modifier = Modifier
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The preset chips call setA4Frequency with a whole-hertz value. A
                            // chip counts as selected when the truncated draft frequency matches
                            // it, so at most one preset lights up. A slider value such as 430
                            // lights none.
                            listOf(415, 435, 440, 442, 445).forEach { hz ->
                                FilterChip(
                                    selected = draftSettings.value.a4FrequencyHz.toInt() == hz,
                                    onClick = { setA4Frequency(draftSettings, hz) },
                                    label = { Text(frequencyLabel(hz)) },
                                    modifier = Modifier.height(28.dp)
                                )
                            }
                        }
                    }

                    SettingItem.LANGUAGE -> {
                        // This is a two-way choice between AppLanguage.ZH_CN and EN_US, shown as
                        // chips. Its labels come from uiText, so their wording follows the current
                        // UI text.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            FilterChip(
                                selected = draftSettings.value.language == AppLanguage.ZH_CN,
                                onClick = { selectChinese(draftSettings) },
                                label = { Text(chineseLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                            FilterChip(
                                selected = draftSettings.value.language == AppLanguage.EN_US,
                                onClick = { selectEnglish(draftSettings) },
                                label = { Text(englishLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                        }
                    }

                    SettingItem.VOLUME_THRESHOLD -> {
                        // Three chips map onto VolumeThresholdLevel LOW, MEDIUM and HIGH and
                        // compare against draftSettings.value.volumeThresholdLevel. Each chip has
                        // its own handler instead of one handler with a level parameter.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            FilterChip(
                                selected = draftSettings.value.volumeThresholdLevel == VolumeThresholdLevel.LOW,
                                onClick = { selectVolumeLow(draftSettings) },
                                label = { Text(volumeLowLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                            FilterChip(
                                selected = draftSettings.value.volumeThresholdLevel == VolumeThresholdLevel.MEDIUM,
                                onClick = { selectVolumeMedium(draftSettings) },
                                label = { Text(volumeMediumLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                            FilterChip(
                                selected = draftSettings.value.volumeThresholdLevel == VolumeThresholdLevel.HIGH,
                                onClick = { selectVolumeHigh(draftSettings) },
                                label = { Text(volumeHighLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                        }
                        // The explanatory tip under the volume chips comes from uiText, unlike the
                        // auto-stop caption below.
                        Text(uiText.thresholdTip, color = TextTertiary, fontSize = 11.sp)
                    }

                    SettingItem.AUTO_STOP_SILENCE_THRESHOLD -> {
                        // The auto-stop editor reuses the VolumeThresholdLevel enum but reads and
                        // writes the separate autoStopSilenceThresholdLevel field. Changing one
                        // threshold leaves the other as it was.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            FilterChip(
                                selected = draftSettings.value.autoStopSilenceThresholdLevel == VolumeThresholdLevel.LOW,
                                onClick = { selectAutoStopLow(draftSettings) },
                                label = { Text(autoStopLowLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                            FilterChip(
                                selected = draftSettings.value.autoStopSilenceThresholdLevel == VolumeThresholdLevel.MEDIUM,
                                onClick = { selectAutoStopMedium(draftSettings) },
                                label = { Text(autoStopMediumLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                            FilterChip(
                                selected = draftSettings.value.autoStopSilenceThresholdLevel == VolumeThresholdLevel.HIGH,
                                onClick = { selectAutoStopHigh(draftSettings) },
                                label = { Text(autoStopHighLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                        }
                        // This caption is a literal string and does not come from uiText. Changing
                        // its wording means editing this line.
                        Text("设置连续静音10秒后自动停止录音的音量阈值", color = TextTertiary, fontSize = 11.sp)
                    }

                    SettingItem.TONALITY -> {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The mode chips pass the whole key list for that mode to
                            // selectKeyList and do not set mode themselves. Which chip is selected
                            // depends on draftSettings.value.mode after the handler runs.
                            FilterChip(
                                selected = draftSettings.value.mode == Mode.MAJOR,
                                onClick = { selectKeyList(majorKeys, draftSettings) },
                                label = { Text(majorLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                            FilterChip(
                                selected = draftSettings.value.mode == Mode.MINOR,
                                onClick = { selectKeyList(minorKeys, draftSettings) },
                                label = { Text(minorLabel(uiText)) },
                                modifier = Modifier.height(28.dp)
                            )
                        }
                        // The key list shown follows the draft's mode. Switching between MAJOR and
                        // MINOR replaces the whole set of key chips on the next recomposition.
                        val keys = if (draftSettings.value.mode == Mode.MAJOR) majorKeys else minorKeys
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Key chips are matched by plain string equality against
                            // draftSettings.value.key. A stored key that is missing from the
                            // current list leaves every chip unselected. Duplicate entries in the
                            // list would all light up together.
                            keys.forEach { key ->
                                FilterChip(
                                    selected = draftSettings.value.key == key,
                                    onClick = { selectKey(key, draftSettings) },
                                    label = { Text(keyLabel(key)) },
                                    modifier = Modifier.height(28.dp)
                                )
                            }
                        }
                    }

                    SettingItem.PRO_MODE -> {
                        // The whole row is clickable and goes through toggleProRow. The Switch
                        // inside reports its own changes through onProModeChanged, so both
                        // handlers have to keep isPro consistent.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { toggleProRow(draftSettings) },
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Pro 模式", color = TextPrimary, fontSize = 12.sp)
                            // The checked state is read from the draft, not from the applied
                            // settings. The four colours are fixed values and do not come from the
                            // app theme.
                            Switch(
                                checked = draftSettings.value.isPro, // 使用 draftSettings 的值
                                onCheckedChange = { onProModeChanged(draftSettings, it) },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color(0xFF4CAF50),
                                    checkedTrackColor = Color(0xFF81C784),
                                    uncheckedThumbColor = Color(0xFF757575),
                                    uncheckedTrackColor = Color(0xFFBDBDBD)
                                )
                            )
                        }
                        // This is a literal caption below the Pro row, with an 8.dp top padding
                        // added on top of the column's 6.dp spacing.
                        Text(
                            "启用 Pro 模式可解锁 60 分钟录音存储上限",
                            color = TextSecondary,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }

                    else -> {}
                }
            }
        }
    }
}
