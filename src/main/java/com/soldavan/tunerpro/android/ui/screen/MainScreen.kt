package com.soldavan.tunerpro.android.ui.screen

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Paint
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.soldavan.tuner.shared.audio.PitchCalculator
import com.soldavan.tuner.shared.model.DisplayMode
import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.music.DiatonicScale
import com.soldavan.tuner.shared.music.KeySignature
import com.soldavan.tuner.shared.music.KeySignatureTable
import com.soldavan.tuner.shared.music.NoteNameLabelManager
import com.soldavan.tuner.shared.music.TemperamentKind
import com.soldavan.tuner.shared.music.TemperamentReference
import com.soldavan.tunerpro.android.R
import com.soldavan.tunerpro.android.ui.components.TimePickerDialog
import com.soldavan.tunerpro.android.ui.localization.localizedString
import com.soldavan.tunerpro.android.ui.theme.BackgroundCard
import com.soldavan.tunerpro.android.ui.theme.BackgroundPrimary
import com.soldavan.tunerpro.android.ui.theme.BackgroundSecondary
import com.soldavan.tunerpro.android.ui.theme.GridLine
import com.soldavan.tunerpro.android.ui.theme.PitchAccurate
import com.soldavan.tunerpro.android.ui.theme.PitchFlatDarkest
import com.soldavan.tunerpro.android.ui.theme.PitchFlatDeep
import com.soldavan.tunerpro.android.ui.theme.PitchFlatLight
import com.soldavan.tunerpro.android.ui.theme.PitchFlatMedium
import com.soldavan.tunerpro.android.ui.theme.PitchSharpDarkest
import com.soldavan.tunerpro.android.ui.theme.PitchSharpDeep
import com.soldavan.tunerpro.android.ui.theme.PitchSharpLight
import com.soldavan.tunerpro.android.ui.theme.PitchSharpMedium
import com.soldavan.tunerpro.android.ui.theme.StatusPlaying
import com.soldavan.tunerpro.android.ui.theme.StatusRecording
import com.soldavan.tunerpro.android.ui.theme.TextPrimary
import com.soldavan.tunerpro.android.ui.theme.TextSecondary
import com.soldavan.tunerpro.android.ui.theme.TextTertiary
import com.soldavan.tunerpro.android.ui.timeline.TimelineScrollController
import com.soldavan.tunerpro.android.ui.viewmodel.PlaybackSpeedConfig
import com.soldavan.tunerpro.android.ui.viewmodel.TunerSettings
import com.soldavan.tunerpro.android.ui.viewmodel.TunerViewModel
import com.soldavan.tunerpro.android.utils.StorageUtils
import kotlin.math.abs
import kotlin.math.log2

/** 常规模式的音高网格范围：F#3 (MIDI 54) 到 C6 (MIDI 84)，小提琴常用音域 G3–B5 偏低或偏高时也画得出 */
private const val GRID_LOW_MIDI = 54
private const val GRID_HIGH_MIDI = 84
/** 放大模式的上下范围（音分） */
private const val MAGNIFIER_RANGE_CENTS = 100.0
/** 时间轴比例：每秒 40dp */
private const val DP_PER_SECOND = 40f

/** 每个字段取同名字符串资源，随 LocalizationProvider 的语言变化。 */
@Composable
fun localizedUiText() = UiText(
    settingsTitle = localizedString(R.string.settings_title),
    settingsHint = localizedString(R.string.settings_hint),
    pitchStandard = localizedString(R.string.pitch_standard),
    tonality = localizedString(R.string.tonality),
    volumeThreshold = localizedString(R.string.volume_threshold),
    language = localizedString(R.string.language),
    temperament = localizedString(R.string.temperament),
    temperamentEqual = localizedString(R.string.temperament_equal),
    temperamentJust = localizedString(R.string.temperament_just),
    temperamentPythagorean = localizedString(R.string.temperament_pythagorean),
    baseFrequency = localizedString(R.string.base_frequency),
    mode = localizedString(R.string.mode),
    key = localizedString(R.string.key),
    major = localizedString(R.string.major),
    minor = localizedString(R.string.minor),
    low = localizedString(R.string.low),
    medium = localizedString(R.string.medium),
    high = localizedString(R.string.high),
    thresholdTip = localizedString(R.string.threshold_tip),
    cancel = localizedString(R.string.cancel),
    confirm = localizedString(R.string.confirm),
    zhCn = localizedString(R.string.lang_zh_cn),
    enUs = localizedString(R.string.lang_en_us),
    centsUnit = localizedString(R.string.cents_unit),
    menu = localizedString(R.string.menu),
    file = localizedString(R.string.file),
    mainToolbarTitle = localizedString(R.string.main_toolbar_title),
    comingSoonTooltip = localizedString(R.string.coming_soon_tooltip),
    settings = localizedString(R.string.settings),
    recording = localizedString(R.string.recording),
    stopped = localizedString(R.string.stopped),
    volumePrefix = localizedString(R.string.volume_prefix),
    noPitch = localizedString(R.string.no_pitch_detected),
    reset = localizedString(R.string.reset),
    playPause = localizedString(R.string.play_pause),
    stopRecording = localizedString(R.string.stop_recording),
    startRecording = localizedString(R.string.start_recording),
    clear = localizedString(R.string.clear),
)

/** 按偏差（音分）取 Colors.kt 的音高颜色：偏高为红，偏低为蓝，越远越深。 */
fun pitchColor(deviationCents: Double): Color {
    val d = abs(deviationCents)
    val sharp = deviationCents > 0
    return when {
        d <= 5 -> PitchAccurate
        d <= 15 -> if (sharp) PitchSharpLight else PitchFlatLight
        d <= 25 -> if (sharp) PitchSharpMedium else PitchFlatMedium
        d <= 40 -> if (sharp) PitchSharpDeep else PitchFlatDeep
        else -> if (sharp) PitchSharpDarkest else PitchFlatDarkest
    }
}

/** 按调号拼写音名（如 F 大调中的 A#4 写作 Bb4）。 */
private fun spelledNoteName(noteName: String, referenceHz: Double, keySignature: KeySignature): String {
    val labels = NoteNameLabelManager(referenceHz)
    return labels.getNoteNameForKey(labels.getFrequencyForNote(noteName), keySignature)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(viewModel: TunerViewModel) {
    val uiText = localizedUiText()
    val context = LocalContext.current
    val isRecording by viewModel.isRecording.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val currentPitch by viewModel.currentPitch.collectAsState()
    val volume by viewModel.volume.collectAsState()
    val settings by viewModel.settings.collectAsState()
    val keySignature by viewModel.keySignatureForDisplay.collectAsState()
    val referenceHz by viewModel.displayReferenceFrequencyHz.collectAsState()
    val playbackSpeed by viewModel.playbackSpeed.collectAsState()
    val playbackPositionMs by viewModel.playbackPositionMs.collectAsState()
    val displayMode by viewModel.displayMode.collectAsState()
    val positionMinutes = (playbackPositionMs / 60_000).toInt()
    val positionSeconds = (playbackPositionMs / 1000 % 60).toInt()

    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        hasPermission = it
    }
    var menuOpen by remember { mutableStateOf(false) }
    var settingsOpen by remember { mutableStateOf(false) }
    var timePickerOpen by remember { mutableStateOf(false) }
    var speedMenuOpen by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(BackgroundPrimary)) {
        TopAppBar(
            title = { Text(uiText.mainToolbarTitle) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = BackgroundSecondary, titleContentColor = TextPrimary),
            actions = {
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Filled.Menu, contentDescription = uiText.menu, tint = TextPrimary)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text(uiText.file) }, onClick = {
                            menuOpen = false
                            Toast.makeText(context, uiText.comingSoonTooltip, Toast.LENGTH_SHORT).show()
                        })
                        DropdownMenuItem(text = { Text(uiText.settings) }, onClick = {
                            menuOpen = false
                            settingsOpen = true
                        })
                    }
                }
            },
        )

        // 状态与音量
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp, 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                if (isRecording) uiText.recording else uiText.stopped,
                color = if (isRecording) StatusRecording else TextSecondary,
                fontSize = 13.sp,
            )
            Text(uiText.volumePrefix + localizedString(R.string.format_volume_value, volume), color = TextSecondary, fontSize = 13.sp)
        }

        // 当前音高
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp, 4.dp)) {
            val pitch = currentPitch
            if (pitch == null) {
                Text(uiText.noPitch, color = TextTertiary, fontSize = 20.sp)
            } else {
                val color = pitchColor(pitch.deviation)
                Text(spelledNoteName(pitch.noteName, referenceHz, keySignature), color = color, fontSize = 32.sp)
                Text(localizedString(R.string.format_deviation_with_unit, pitch.deviation, uiText.centsUnit), color = color, fontSize = 14.sp)
            }
        }

        PitchChart(viewModel, settings.temperament, keySignature, referenceHz, modifier = Modifier.fillMaxWidth().weight(1f))

        // 控制按钮
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (!hasPermission) {
                Column {
                    Text(localizedString(R.string.microphone_permission_required), color = TextSecondary, fontSize = 12.sp)
                    Button(onClick = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }) {
                        Text(localizedString(R.string.grant_permission))
                    }
                }
            } else {
                val description = localizedString(if (isRecording) R.string.stop_recording_desc else R.string.start_recording_desc)
                Button(
                    onClick = {
                        if (isRecording) viewModel.stopRecording()
                        else if (StorageUtils.checkStorageSpace(context)) viewModel.startRecording()
                    },
                    modifier = Modifier.semantics { contentDescription = description },
                ) {
                    Text(if (isRecording) uiText.stopRecording else uiText.startRecording)
                }
            }
            val clearDescription = localizedString(R.string.clear_recording)
            OutlinedButton(onClick = { viewModel.clearRecording() }, modifier = Modifier.semantics { contentDescription = clearDescription }) {
                Text(uiText.clear)
            }
            OutlinedButton(onClick = { viewModel.togglePlayPause() }) {
                Text(uiText.playPause, color = if (isPlaying) StatusPlaying else Color.Unspecified)
            }
            OutlinedButton(onClick = { viewModel.resetPlaybackToStart() }) { Text(uiText.reset) }
            Box {
                OutlinedButton(onClick = { speedMenuOpen = true }) { Text(PlaybackSpeedConfig.label(playbackSpeed)) }
                DropdownMenu(expanded = speedMenuOpen, onDismissRequest = { speedMenuOpen = false }) {
                    PlaybackSpeedConfig.options.forEach { speed ->
                        DropdownMenuItem(text = { Text(PlaybackSpeedConfig.label(speed)) }, onClick = {
                            speedMenuOpen = false
                            viewModel.setPlaybackSpeed(speed)
                        })
                    }
                }
            }
            TextButton(onClick = { timePickerOpen = true }) {
                Text("%02d:%02d".format(positionMinutes, positionSeconds), color = TextPrimary)
            }
            FilterChip(
                selected = displayMode == DisplayMode.PITCH_MAGNIFIER,
                onClick = { viewModel.toggleDisplayMode() },
                label = { Text("±100¢") },
            )
        }
    }

    if (timePickerOpen) {
        TimePickerDialog(
            initialMinutes = positionMinutes,
            initialSeconds = positionSeconds,
            onDismiss = { timePickerOpen = false },
            onConfirm = { minutes, seconds ->
                timePickerOpen = false
                viewModel.seekToTime(minutes, seconds)
            },
        )
    }

    if (settingsOpen) {
        SettingsSheet(viewModel, uiText, settings, onClose = { settingsOpen = false })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsSheet(viewModel: TunerViewModel, uiText: UiText, initialSettings: TunerSettings, onClose: () -> Unit) {
    val draftSettings: MutableState<TunerSettings> = remember { mutableStateOf(initialSettings) }
    val activeSetting: MutableState<SettingItem?> = remember { mutableStateOf(null) }
    val scrollState = rememberScrollState()
    val dismissAction = remember { SettingsDismissAction(initialSettings, onClose, draftSettings) }
    ModalBottomSheet(
        onDismissRequest = dismissAction,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        dragHandle = settingsSheetDragHandle,
        containerColor = BackgroundSecondary,
    ) {
        Text(uiText.settingsTitle, color = TextPrimary, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 16.dp))
        Row(modifier = Modifier.fillMaxWidth().height(320.dp).padding(8.dp)) {
            Card(
                modifier = Modifier.weight(0.42f).fillMaxHeight(),
                colors = CardDefaults.cardColors(containerColor = BackgroundCard),
                content = SettingsCardContent(uiText, draftSettings, activeSetting),
            )
            Column(modifier = Modifier.weight(0.58f).fillMaxHeight()) {
                SettingsSheetContent(
                    uiText,
                    scrollState,
                    activeSetting,
                    draftSettings,
                    KeySignatureTable.MAJOR_KEY_SIGNATURES.keys.toList(),
                    KeySignatureTable.MINOR_KEY_SIGNATURES.keys.toList(),
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = dismissAction, content = SettingsCancelLabel(uiText))
            Button(onClick = {
                viewModel.applySettings(draftSettings.value)
                onClose()
            }) { Text(uiText.confirm) }
        }
    }
}

/**
 * 音高时间轴：按时间绘制音高点（颜色表示偏差）。常规模式画音符网格（调内音突出），放大模式画
 * 中心频率 ±100 音分。光标在录音时跟随录音时间，否则跟随回放位置；点击图表定位回放。
 */
@Composable
private fun PitchChart(
    viewModel: TunerViewModel,
    temperament: TemperamentKind,
    keySignature: KeySignature,
    referenceHz: Double,
    modifier: Modifier,
) {
    val points by viewModel.pitchDataList.collectAsState()
    val isRecording by viewModel.isRecording.collectAsState()
    val recordingTimelineMs by viewModel.recordingTimelineMs.collectAsState()
    val playbackPositionMs by viewModel.playbackPositionMs.collectAsState()
    val displayMode by viewModel.displayMode.collectAsState()
    val magnifierCenterHz by viewModel.magnifierCenterFrequencyHz.collectAsState()

    val timelineStart = points.minOfOrNull { it.timestamp } ?: 0L
    val cursorTimeMs = if (isRecording) recordingTimelineMs else timelineStart + playbackPositionMs
    val density = LocalDensity.current
    val pxPerMs = with(density) { DP_PER_SECOND.dp.toPx() } / 1000f
    val leftPadding = with(density) { 48.dp.toPx() }
    val controller = remember(density) { TimelineScrollController(leftPadding, with(density) { 24.dp.toPx() }) }
    var widthPx by remember { mutableFloatStateOf(0f) }
    val scroll = remember { TimelineScroll() }
    // 光标前进时随时间推移，时间倒退（重置、定位）时按其在时间轴上的位置重新夹紧
    val cursorX = remember(cursorTimeMs, widthPx) {
        scroll.offset = if (cursorTimeMs >= scroll.lastCursorTimeMs) {
            controller.advanceOffsetWithCursor(widthPx, scroll.lastCursorTimeMs, cursorTimeMs, pxPerMs, leftPadding, scroll.offset)
        } else {
            controller.clampOffsetForCursor(widthPx, leftPadding, (cursorTimeMs - timelineStart) * pxPerMs)
        }
        scroll.lastCursorTimeMs = cursorTimeMs
        leftPadding + scroll.offset
    }

    Canvas(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .background(BackgroundSecondary)
            .testTag("pitchChart")
            .onSizeChanged { widthPx = it.width.toFloat() }
            .pointerInput(cursorX, cursorTimeMs) {
                detectTapGestures { tap ->
                    viewModel.seekPlaybackFromChartClick(cursorTimeMs - ((cursorX - tap.x) / pxPerMs).toLong())
                }
            },
    ) {
        val magnifier = displayMode == DisplayMode.PITCH_MAGNIFIER
        if (magnifier) drawMagnifierGrid(magnifierCenterHz) else drawNoteGrid(temperament, keySignature, referenceHz)
        val calculator = PitchCalculator(referenceHz)
        fun yOf(hz: Double): Float =
            if (magnifier) centsToY(1200 * log2(hz / magnifierCenterHz)) else midiToY(calculator.frequencyToMidi(hz))
        for (point in points) {
            val x = cursorX - (cursorTimeMs - point.timestamp) * pxPerMs
            val y = yOf(point.frequency)
            if (x in 0f..size.width && y in 0f..size.height) {
                drawCircle(pitchColor(point.deviation), radius = 3.dp.toPx(), center = Offset(x, y))
            }
        }
        drawLine(
            if (isRecording) StatusRecording else StatusPlaying,
            Offset(cursorX, 0f),
            Offset(cursorX, size.height),
            strokeWidth = 2.dp.toPx(),
        )
    }
}

/** 时间轴的滚动偏移与上次光标时间，跨重组保留。 */
private class TimelineScroll(var offset: Float = 0f, var lastCursorTimeMs: Long = 0L)

private fun DrawScope.midiToY(midi: Double): Float =
    (size.height * (1 - (midi - GRID_LOW_MIDI) / (GRID_HIGH_MIDI - GRID_LOW_MIDI))).toFloat()

private fun DrawScope.centsToY(cents: Double): Float = (size.height / 2 * (1 - cents / MAGNIFIER_RANGE_CENTS)).toFloat()

private fun DrawScope.label(text: String, y: Float, color: Color) {
    val paint = Paint().apply {
        this.color = color.toArgb()
        textSize = 10.sp.toPx()
        isAntiAlias = true
    }
    drawContext.canvas.nativeCanvas.drawText(text, 4.dp.toPx(), y + paint.textSize / 3, paint)
}

/** 每个半音一条线，位置取所选律制在该调中的参考频率；调内音加亮并标出音名。 */
private fun DrawScope.drawNoteGrid(temperament: TemperamentKind, keySignature: KeySignature, referenceHz: Double) {
    val calculator = PitchCalculator(referenceHz)
    for (midi in GRID_LOW_MIDI..GRID_HIGH_MIDI) {
        val noteName = calculator.frequencyToNote(calculator.midiToFrequency(midi.toDouble())).first
        val hz = TemperamentReference.referenceFrequencyHz(noteName, keySignature, referenceHz, temperament)
        val y = midiToY(calculator.frequencyToMidi(hz))
        val diatonic = DiatonicScale.isDiatonicNote(noteName, keySignature)
        drawLine(if (diatonic) TextTertiary else GridLine, Offset(40.dp.toPx(), y), Offset(size.width, y), strokeWidth = 1f)
        if (diatonic) label(spelledNoteName(noteName, referenceHz, keySignature), y, TextSecondary)
    }
}

private fun DrawScope.drawMagnifierGrid(centerHz: Double) {
    for (cents in listOf(-100, -50, 0, 50, 100)) {
        val y = centsToY(cents.toDouble())
        drawLine(if (cents == 0) PitchAccurate else GridLine, Offset(40.dp.toPx(), y), Offset(size.width, y), strokeWidth = 1f)
        label(if (cents == 0) "%.1f Hz".format(centerHz) else "%+d¢".format(cents), y.coerceIn(10f, size.height - 4f), TextSecondary)
    }
}
