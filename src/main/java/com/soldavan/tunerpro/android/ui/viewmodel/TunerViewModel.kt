/*
 * Drives an Android tuner screen. Microphone frames arrive through the recorder's flow. Each frame
 * is measured for loudness, kept for playback and run through fundamental-frequency detection,
 * which yields pitch points with a cent deviation for the chosen key, temperament and reference
 * A4; the UI reads all of this through StateFlows. Recording, playback and display share the pitch
 * buffer and the audio frame list. Audio-frame mutations and snapshots are guarded by
 * recordedAudioLock, and buffer writes that can race with recalculation use the instance monitor.
 * Settings come from and go back to SharedPreferences, and a saved session is restored at start-up
 * unless recording has already begun. A finished session's metadata overrides the displayed key
 * and temperament, and the display switches automatically into and out of a magnified pitch view
 * based on pitch stability and a volume envelope.
 */
package com.soldavan.tunerpro.android.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.soldavan.tuner.shared.audio.PitchCalculator
import com.soldavan.tuner.shared.config.RecordingConfig
import com.soldavan.tuner.shared.data.PitchDataBuffer
import com.soldavan.tuner.shared.model.DisplayMode
import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.music.KeySignature
import com.soldavan.tuner.shared.music.KeySignatureTable
import com.soldavan.tuner.shared.music.Mode
import com.soldavan.tuner.shared.music.TemperamentKind
import com.soldavan.tuner.shared.music.TemperamentReference
import com.soldavan.tuner.shared.pitch.SimplePitchDetector
import com.soldavan.tunerpro.android.BuildConfig
import com.soldavan.tunerpro.android.audio.AudioRecorder
import com.soldavan.tunerpro.android.audio.FFTProcessor
import com.soldavan.tunerpro.android.data.RecordingSessionPersistence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlin.math.abs
import kotlin.math.log2

/**
 * 调音器视图模型
 * 管理调音器的业务逻辑和状态
 */
class TunerViewModel(application: Application) : AndroidViewModel(application) {
    private val audioRecorder = AudioRecorder(application.applicationContext)
    private val fftProcessor = FFTProcessor()
    private val simplePitchDetector = SimplePitchDetector()
    /**
     * Holds every pitch point of the current session; display, playback, deviation recalculation
     * and persistence all read from it.
     */
    private val pitchDataBuffer = PitchDataBuffer()

    private companion object {
        const val PREFS_NAME = "tuner_settings"
        const val KEY_A4_FREQ = "a4_frequency_hz"
        const val KEY_MODE = "mode"
        const val KEY_KEY = "key"
        const val KEY_VOLUME_THRESHOLD = "volume_threshold_level"
        const val KEY_AUTO_STOP_SILENCE_THRESHOLD = "auto_stop_silence_threshold_level"
        const val KEY_LANGUAGE = "language"
        const val KEY_TEMPERAMENT = "temperament"
        // Volume samples older than this are pruned; the window is longer than
        // AUTO_SWITCH_DURATION_MS, so the whole envelope window is still present when it is
        // checked.
        const val VOLUME_HISTORY_WINDOW_MS = 2500L
        // The primary pitch must stay within EMPTY_STRING_THRESHOLD_CENTS of its anchor for this
        // long before the magnifier auto-switch is considered.
        const val AUTO_SWITCH_DURATION_MS = 2000L
        // In magnifier mode, a primary pitch more than this many cents from the centre returns the
        // display to normal mode.
        const val AUTO_EXIT_THRESHOLD_CENTS = 100.0
        const val EMPTY_STRING_THRESHOLD_CENTS = 50.0
        // Only primary pitches inside this inclusive range can start or keep the auto-switch
        // stability timer.
        const val EMPTY_STRING_FREQ_MIN = 174.61
        const val EMPTY_STRING_FREQ_MAX = 698.46
        // Envelope rules in detectEnvelopeInWindow: the peak comes within 250 ms of the window
        // start, reaches 1.5 times the first sample and at least 0.01 RMS, and the last sample
        // falls to at most 0.6 of the peak.
        const val VOLUME_RISE_TIME_MS = 250L
        const val VOLUME_PEAK_OVER_START = 1.5f
        const val VOLUME_DECAY_MAX_RATIO = 0.6f
        const val VOLUME_MIN_PEAK = 0.01f
        /** 连续低音量帧数达到该值后才开始计算静音时长 */
        const val AUTO_STOP_DEBOUNCE_FRAMES = 10

        /** 静音持续该时长（毫秒）后自动结束录音 */
        const val AUTO_STOP_SILENCE_DURATION_MS = 10_000L
    }

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _currentPitch = MutableStateFlow<PitchData?>(null)
    val currentPitch: StateFlow<PitchData?> = _currentPitch.asStateFlow()

    private val _pitchDataList = MutableStateFlow<List<PitchData>>(emptyList())
    val pitchDataList: StateFlow<List<PitchData>> = _pitchDataList.asStateFlow()

    private val _volume = MutableStateFlow(0f)
    val volume: StateFlow<Float> = _volume.asStateFlow()

    /**
     * Raw session frames tagged with their elapsed time; the audio coroutine appends to this list
     * while UI and IO code take snapshots, so mutations and copies happen under recordedAudioLock.
     */
    private val recordedAudioFrames = mutableListOf<RecordedAudioFrame>()
    private val recordedAudioLock = Any()

    private val _recordedAudioFrameCount = MutableStateFlow(0)
    val recordedAudioFrameCount: StateFlow<Int> = _recordedAudioFrameCount.asStateFlow()

    private val _recordedPitchFrameCount = MutableStateFlow(0)
    val recordedPitchFrameCount: StateFlow<Int> = _recordedPitchFrameCount.asStateFlow()

    private val _settings = MutableStateFlow(TunerSettings())
    val settings: StateFlow<TunerSettings> = _settings.asStateFlow()

    /**
     * Seeded from default settings at construction; init and applySettings replace it whenever key
     * or mode is set.
     */
    private val _keySignature = MutableStateFlow(
        KeySignatureTable.getKeySignature(_settings.value.key, _settings.value.mode)
    )
    val keySignature: StateFlow<KeySignature> = _keySignature.asStateFlow()

    /** 已录制会话的元数据；非录制中且有数据时，显示以其中的调号与基准频率为准（可能与设置项不同） */
    private val _recordedSessionMeta =
        MutableStateFlow<RecordingSessionPersistence.SessionPlaybackMeta?>(null)

    /**
     * Uses the recorded session's key only when session metadata exists, no recording is running
     * and points exist; otherwise it uses the settings key. So a take recorded in D major still
     * shows D after settings switch to F, until it is cleared or a new recording starts.
     */
    val keySignatureForDisplay: StateFlow<KeySignature> =
        combine(
            _recordedSessionMeta,
            _isRecording,
            _pitchDataList,
            _keySignature,
        ) { meta, recording, pts, settings ->
            if (meta != null && !recording && pts.isNotEmpty()) {
                KeySignatureTable.getKeySignature(meta.key, meta.mode)
            } else {
                settings
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), _keySignature.value)

    /**
     * Follows the same rule as keySignatureForDisplay. applySettings copies the new A4 into the
     * session metadata, so this value tracks the settings even for a recorded session.
     */
    val displayReferenceFrequencyHz: StateFlow<Double> =
        combine(
            _recordedSessionMeta,
            _isRecording,
            _pitchDataList,
            _settings,
        ) { meta, recording, pts, settings ->
            if (meta != null && !recording && pts.isNotEmpty()) {
                meta.a4FrequencyHz
            } else {
                settings.a4FrequencyHz
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), _settings.value.a4FrequencyHz)

    private val _displayMode = MutableStateFlow(DisplayMode.NORMAL)
    val displayMode: StateFlow<DisplayMode> = _displayMode.asStateFlow()

    /**
     * 440 is the resting centre; every exit from magnifier mode restores it.
     */
    private val _magnifierCenterFrequencyHz = MutableStateFlow(440.0)
    val magnifierCenterFrequencyHz: StateFlow<Double> = _magnifierCenterFrequencyHz.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _playbackSpeed = MutableStateFlow(1.0f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    private val _playbackPositionMs = MutableStateFlow(0L)
    val playbackPositionMs: StateFlow<Long> = _playbackPositionMs.asStateFlow()

    /** 实时录音相对当前段起点的时间（毫秒） */
    private val _recordingTimelineMs = MutableStateFlow(0L)
    val recordingTimelineMs: StateFlow<Long> = _recordingTimelineMs.asStateFlow()

    /**
     * Wall-clock time of the first loud frame; audio frame and pitch timestamps are measured from
     * it.
     */
    private var recordingStartTime: Long = 0
    /**
     * Stays false after startRecording until a frame reaches
     * RecordingConfig.RECORDING_START_VOLUME_THRESHOLD; quieter frames before that are dropped
     * entirely.
     */
    private var hasActiveRecordingSession = false
    private val playbackController = PlaybackController(application)
    /**
     * Lazy, so the preferences file is opened on first use, which is loadSettingsFromPrefs in
     * init.
     */
    private val prefs: SharedPreferences by lazy {
        getApplication<Application>().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    /**
     * Wall-clock time when silence timing began for auto-stop; null while not timing.
     */
    private var lowVolumeStartTime: Long? = null
    /**
     * Count of consecutive frames below the auto-stop silence threshold; any louder frame resets
     * it.
     */
    private var lowVolumeDebounceCounter: Int = 0

    init {
        // Settings are loaded before the collectors start, so the first processed frame already
        // uses the saved key, temperament and thresholds.
        val loaded = loadSettingsFromPrefs()
        _settings.value = loaded
        _keySignature.value = KeySignatureTable.getKeySignature(loaded.key, loaded.mode)
        // 监听音频数据流
        viewModelScope.launch {
            // Frames are ignored unless recording. collect suspends on withContext for each frame,
            // so frames are processed one at a time, in order, on Dispatchers.Default.
            audioRecorder.audioDataFlow.collect { audioData ->
                if (audioData != null && _isRecording.value) {
                    withContext(Dispatchers.Default) {
                        processAudioData(audioData)
                    }
                }
            }
        }
        viewModelScope.launch {
            // The saved session is read on the IO dispatcher; a null result ends this coroutine
            // with nothing changed.
            val restored = withContext(Dispatchers.IO) {
                RecordingSessionPersistence.loadSession(getApplication())
            } ?: return@launch
            // If recording started while the session was loading, the restored data is discarded
            // so it does not mix with the new take.
            if (_isRecording.value) return@launch
            pitchDataBuffer.loadFromPoints(restored.pitch)
            synchronized(recordedAudioLock) {
                recordedAudioFrames.clear()
                recordedAudioFrames.addAll(restored.audio)
            }
            // Metadata is set here so the recalculation below uses the session's key, mode,
            // temperament and A4 rather than the current settings.
            _recordedSessionMeta.value = restored.meta
            _pitchDataList.value = pitchDataForDisplay()
            _recordedAudioFrameCount.value = recordedAudioFrames.size
            _recordedPitchFrameCount.value = pitchDataBuffer.size()
            _playbackPositionMs.value = 0L
            // Shows the last restored point as the current pitch, or null when no pitch points
            // were saved.
            _currentPitch.value = restored.pitch.lastOrNull()
            // Recomputes every restored deviation with the session parameters and republishes the
            // list.
            recalculateAllPitchDeviations()
            Log.d("RecordDebug", "Session restored from cache: pitch=${restored.pitch.size}, audio=${restored.audio.size}")
        }
    }

    /**
     * Missing strings fall back to defaults, and runCatching maps any stored enum name that no
     * longer parses to the default value.
     */
    private fun loadSettingsFromPrefs(): TunerSettings {
        val defaults = TunerSettings()
        val a4 = prefs.getFloat(KEY_A4_FREQ, defaults.a4FrequencyHz.toFloat()).toDouble()
        val modeName = prefs.getString(KEY_MODE, defaults.mode.name)
        var key = prefs.getString(KEY_KEY, defaults.key) ?: defaults.key
        val volumeThresholdName = prefs.getString(KEY_VOLUME_THRESHOLD, defaults.volumeThresholdLevel.name)
        val autoStopSilenceThresholdName = prefs.getString(
            KEY_AUTO_STOP_SILENCE_THRESHOLD,
            defaults.autoStopSilenceThresholdLevel.name
        )
        val languageName = prefs.getString(KEY_LANGUAGE, defaults.language.name)
        val temperamentName = prefs.getString(KEY_TEMPERAMENT, defaults.temperament.name)

        val mode = runCatching { Mode.valueOf(modeName ?: defaults.mode.name) }.getOrDefault(defaults.mode)
        val volumeThresholdLevel = runCatching {
            VolumeThresholdLevel.valueOf(volumeThresholdName ?: defaults.volumeThresholdLevel.name)
        }.getOrDefault(defaults.volumeThresholdLevel)
        val autoStopSilenceThresholdLevel = runCatching {
            VolumeThresholdLevel.valueOf(autoStopSilenceThresholdName ?: defaults.autoStopSilenceThresholdLevel.name)
        }.getOrDefault(defaults.autoStopSilenceThresholdLevel)
        val language = runCatching {
            AppLanguage.valueOf(languageName ?: defaults.language.name)
        }.getOrDefault(defaults.language)
        val temperament = runCatching {
            TemperamentKind.valueOf(temperamentName ?: defaults.temperament.name)
        }.getOrDefault(defaults.temperament)
        // The key must belong to the set for its mode; otherwise it falls back to C for major or A
        // otherwise. For example, a stored "C#" with MAJOR becomes "C".
        val allowedKeys = if (mode == Mode.MAJOR) {
            setOf("C", "G", "D", "A", "E", "B", "F#", "F", "Bb", "Eb", "Ab", "Db", "Gb")
        } else {
            setOf("A", "E", "B", "F#", "C#", "G#", "D", "G", "C", "F", "Bb")
        }
        if (key !in allowedKeys) {
            key = if (mode == Mode.MAJOR) "C" else "A"
        }

        // The reference is clamped, so a stored 450 loads as 445.0 and 400 loads as 415.0.
        return TunerSettings(
            a4FrequencyHz = a4.coerceIn(415.0, 445.0),
            mode = mode,
            key = key,
            temperament = temperament,
            volumeThresholdLevel = volumeThresholdLevel,
            autoStopSilenceThresholdLevel = autoStopSilenceThresholdLevel,
            language = language
        )
    }

    private fun persistSettings(newSettings: TunerSettings) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously; A4
        // is stored as a Float.
        prefs.edit()
            .putFloat(KEY_A4_FREQ, newSettings.a4FrequencyHz.toFloat())
            .putString(KEY_MODE, newSettings.mode.name)
            .putString(KEY_KEY, newSettings.key)
            .putString(KEY_VOLUME_THRESHOLD, newSettings.volumeThresholdLevel.name)
            .putString(KEY_AUTO_STOP_SILENCE_THRESHOLD, newSettings.autoStopSilenceThresholdLevel.name)
            .putString(KEY_LANGUAGE, newSettings.language.name)
            .putString(KEY_TEMPERAMENT, newSettings.temperament.name)
            .apply()
    }

    /**
     * The same mapping serves both the pitch-detection gate and the auto-stop silence level; for
     * example, MEDIUM gives an RMS of 0.01.
     */
    private fun rmsThresholdByLevel(level: VolumeThresholdLevel): Float {
        return when (level) {
            VolumeThresholdLevel.LOW -> 0.005f
            VolumeThresholdLevel.MEDIUM -> 0.01f
            VolumeThresholdLevel.HIGH -> 0.02f
        }
    }

    /**
     * 开始录音并重置当前录制会话。
     */
    fun startRecording(): Boolean {
        // Repeated calls while recording return false and reset nothing.
        if (_isRecording.value) return false
        val started = audioRecorder.startRecording()
        // If the recorder fails to start, no session state is touched.
        if (!started) return false
        stopPlayback()

        // Dropping the cached session and its metadata makes the display follow the live settings
        // again.
        RecordingSessionPersistence.clearTempSession(getApplication())
        _recordedSessionMeta.value = null

        _isRecording.value = true
        // The buffers are cleared here and cleared again in processAudioData when the first loud
        // frame actually opens the session.
        hasActiveRecordingSession = false
        recordingStartTime = 0L
        _recordingTimelineMs.value = 0L
        pitchDataBuffer.clear()
        synchronized(recordedAudioLock) {
            recordedAudioFrames.clear()
        }
        _recordedAudioFrameCount.value = 0
        _recordedPitchFrameCount.value = 0
        return true
    }

    fun stopRecording() {
        if (!_isRecording.value) return
        audioRecorder.stopRecording()
        // The recording flag is cleared before recalculation so effectivePitchDisplayParams
        // selects the session metadata set below.
        _isRecording.value = false
        _currentPitch.value = null
        _recordingTimelineMs.value = 0L
        hasActiveRecordingSession = false
        lowVolumeStartTime = null
        lowVolumeDebounceCounter = 0

        val audioCount = synchronized(recordedAudioLock) { recordedAudioFrames.size }
        val pitchCount = pitchDataBuffer.size()
        _recordedAudioFrameCount.value = audioCount
        _recordedPitchFrameCount.value = pitchCount
        Log.d("RecordDebug", "Record session saved: audioFrames=$audioCount, pitchFrames=$pitchCount")

        val s = _settings.value
        // Snapshots the settings at stop time; later setting changes alter only the A4 of this
        // metadata.
        val meta = RecordingSessionPersistence.SessionPlaybackMeta(
            timestamp = "",
            temperament = s.temperament,
            key = s.key,
            mode = s.mode,
            a4FrequencyHz = s.a4FrequencyHz
        )
        _recordedSessionMeta.value = meta
        recalculateAllPitchDeviations()
        // The session is saved on the IO dispatcher and only in pro builds; the pitch list and
        // audio copy are taken inside that coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            val pitch = pitchDataBuffer.all
            val audio = getRecordedAudioFramesSnapshot()
            if (BuildConfig.IS_PRO) {
                RecordingSessionPersistence.saveSession(getApplication(), pitch, audio, meta, BuildConfig.IS_PRO)
            }
        }
    }

    /**
     * Locks the instance, the same monitor used by recalculation and by pitch-buffer writes in
     * processAudioData.
     */
    @Synchronized
    fun clearRecording() {
        stopPlayback()
        RecordingSessionPersistence.clearTempSession(getApplication())
        _recordedSessionMeta.value = null
        pitchDataBuffer.clear()
        synchronized(recordedAudioLock) {
            recordedAudioFrames.clear()
        }
        _pitchDataList.value = emptyList()
        _currentPitch.value = null
        _recordingTimelineMs.value = 0L
        _volume.value = 0f
        _recordedAudioFrameCount.value = 0
        _recordedPitchFrameCount.value = 0
        emptyStringStabilityStartTimeMs = null
        emptyStringStabilityFreqHz = null
        volumeHistory.clear()
        lowVolumeStartTime = null
        lowVolumeDebounceCounter = 0
        // Leaving the magnifier view here means a later recording starts in normal mode with the
        // default centre.
        if (_displayMode.value == DisplayMode.PITCH_MAGNIFIER) {
            _displayMode.value = DisplayMode.NORMAL
            _magnifierCenterFrequencyHz.value = 440.0
        }
    }

    /**
     * 切换显示模式：进入放大模式时以当前音高为中心；退出时恢复常规显示并重置空弦触发条件。
     */
    @Synchronized
    fun toggleDisplayMode() {
        if (_displayMode.value == DisplayMode.NORMAL) {
            // Centres on the live pitch, else the last plotted point, else 440 Hz.
            val center = _currentPitch.value?.frequency ?: _pitchDataList.value.lastOrNull()?.frequency ?: 440.0
            _magnifierCenterFrequencyHz.value = center
            _displayMode.value = DisplayMode.PITCH_MAGNIFIER
        } else {
            _displayMode.value = DisplayMode.NORMAL
            _magnifierCenterFrequencyHz.value = 440.0
            // Clearing the anchor and volume history means auto-switching needs a fresh two-second
            // stable stretch.
            emptyStringStabilityStartTimeMs = null
            emptyStringStabilityFreqHz = null
            volumeHistory.clear()
        }
    }

    fun applySettings(newSettings: TunerSettings) {
        _settings.value = newSettings
        _keySignature.value = KeySignatureTable.getKeySignature(newSettings.key, newSettings.mode)
        // Only the reference frequency of a recorded session follows the settings; its key, mode
        // and temperament stay as recorded.
        _recordedSessionMeta.value =
            _recordedSessionMeta.value?.copy(a4FrequencyHz = newSettings.a4FrequencyHz)
        persistSettings(newSettings)
        // Every stored point is re-evaluated so the chart reflects the new settings at once.
        recalculateAllPitchDeviations()
    }

    /** 展示用参数：有已录制且非录制中时与 [keySignatureForDisplay]、[displayReferenceFrequencyHz] 一致。 */
    private fun effectivePitchDisplayParams(): Triple<TemperamentKind, KeySignature, Double> {
        val meta = _recordedSessionMeta.value
        val s = _settings.value
        // Checks the buffer directly rather than the published list, mirroring the rule of
        // keySignatureForDisplay and displayReferenceFrequencyHz.
        return if (meta != null && !_isRecording.value && pitchDataBuffer.size() > 0) {
            Triple(meta.temperament, KeySignatureTable.getKeySignature(meta.key, meta.mode), meta.a4FrequencyHz)
        } else {
            Triple(s.temperament, _keySignature.value, s.a4FrequencyHz)
        }
    }

    private fun pitchDataForDisplay(): List<PitchData> {
        if (_isRecording.value) {
            return if (BuildConfig.IS_PRO) {
                pitchDataBuffer.all
            } else {
                pitchDataBuffer.all
            }
        }
        // After recording stops, non-pro builds show only the last PitchDataBuffer.FREE_VISIBLE_MS
        // of the take.
        return if (BuildConfig.IS_PRO) {
            pitchDataBuffer.all
        } else {
            pitchDataBuffer.getVisibleWindow(PitchDataBuffer.FREE_VISIBLE_MS)
        }
    }

    /**
     * Returns null in pro builds or when the buffer has no end time; otherwise it returns the
     * range from max(0, end − FREE_VISIBLE_MS) to end.
     */
    private fun freePlaybackWindow(): Pair<Long, Long>? {
        if (BuildConfig.IS_PRO) return null
        val end = pitchDataBuffer.getRecordEndMs() ?: return null
        val start = (end - PitchDataBuffer.FREE_VISIBLE_MS).coerceAtLeast(0L)
        return start to end
    }

    @Synchronized
    private fun recalculateAllPitchDeviations() {
        val (temperament, keySignature, baseFreq) = effectivePitchDisplayParams()
        val recalculated = pitchDataBuffer.all.map { point ->
            val deviation = TemperamentReference.deviationCents(
                frequencyHz = point.frequency,
                noteName = point.noteName,
                keySignature = keySignature,
                a4FrequencyHz = baseFreq,
                temperament = temperament
            )
            point.copy(deviation = deviation)
        }
        pitchDataBuffer.loadFromPoints(recalculated)
        _pitchDataList.value = pitchDataForDisplay()
        _currentPitch.value?.let { current ->
            val dev = TemperamentReference.deviationCents(
                frequencyHz = current.frequency,
                noteName = current.noteName,
                keySignature = keySignature,
                a4FrequencyHz = baseFreq,
                temperament = temperament
            )
            _currentPitch.value = current.copy(deviation = dev)
        }
    }

    fun togglePlayPause() {
        // Playback is unavailable while recording.
        if (_isRecording.value) return
        if (_isPlaying.value) stopPlayback() else startPlayback()
    }

    fun setPlaybackSpeed(speed: Float) {
        // The speed is snapped before storing and is read only when startPlayback begins, so a
        // change during playback applies on the next start.
        _playbackSpeed.value = PlaybackSpeedConfig.snap(speed)
    }

    fun resetPlaybackToStart() {
        stopPlayback()
        _playbackPositionMs.value = 0L
        // Shows the earliest displayed point as the current pitch, or null when nothing is
        // displayed.
        _currentPitch.value = pitchDataForDisplay().sortedBy { it.timestamp }.firstOrNull()
    }

    /**
     * 根据图表点击的绝对时间定位回放位置。
     */
    fun seekPlaybackFromChartClick(absoluteTimeMs: Long) {
        if (_isRecording.value) return
        val pitch = getRecordedPitchDataSnapshot()
        val audio = getRecordedAudioFramesSnapshot()
        // Seeking needs both pitch points and audio frames.
        if (pitch.isEmpty() || audio.isEmpty()) return
        // In non-pro builds the timeline starts at the free window's start, matching what
        // startPlayback will play.
        val filteredPitch = freePlaybackWindow()?.let { (start, _) ->
            pitch.filter { it.timestamp >= start }
        } ?: pitch
        if (filteredPitch.isEmpty()) return

        val timelineStart = filteredPitch.minOf { it.timestamp }
        val timelineEnd = filteredPitch.maxOf { it.timestamp }
        val timelineDuration = (timelineEnd - timelineStart).coerceAtLeast(0L)
        // The click is clamped to the pitch timeline and made relative to it. With points from
        // 5000 to 35000 ms, a click at 40000 gives 30000, and a click at 1000 gives 0.
        val clickedRelativeMs = (absoluteTimeMs.coerceIn(timelineStart, timelineEnd) - timelineStart)
            .coerceIn(0L, timelineDuration)

        _playbackPositionMs.value = clickedRelativeMs
        val absoluteClickedTime = timelineStart + clickedRelativeMs
        // Picks the last point at or before the target time, falling back to the first point.
        val currentPointIndex = filteredPitch
            .sortedBy { it.timestamp }
            .indexOfLast { it.timestamp <= absoluteClickedTime }
            .let { if (it < 0) 0 else it }
        _currentPitch.value = filteredPitch.sortedBy { it.timestamp }.getOrNull(currentPointIndex)

        // A running playback is restarted so the controller picks up the new position.
        if (_isPlaying.value) {
            stopPlayback()
            startPlayback()
        }
    }

    /**
     * 按输入的分、秒定位播放，相对时间范围为 [0 .. duration]。
     */
    fun seekToTime(minutes: Int, seconds: Int) {
        if (_isRecording.value) return
        val pitch = getRecordedPitchDataSnapshot()
        val audio = getRecordedAudioFramesSnapshot()
        if (pitch.isEmpty() || audio.isEmpty()) return
        val filteredPitch = freePlaybackWindow()?.let { (start, _) ->
            pitch.filter { it.timestamp >= start }
        } ?: pitch
        if (filteredPitch.isEmpty()) return

        val timelineStart = filteredPitch.minOf { it.timestamp }
        val timelineEnd = filteredPitch.maxOf { it.timestamp }
        val timelineDuration = (timelineEnd - timelineStart).coerceAtLeast(0L)
        // Converts the input to milliseconds; 1 min 5 s gives 65000.
        val targetMs =
            ((minutes.toLong() * 60L) + seconds.toLong()) * 1_000L

        // Negative input clamps to 0, and values past the end clamp to the timeline duration.
        val clampedRelative = targetMs.coerceIn(0L, timelineDuration)
        _playbackPositionMs.value = clampedRelative
        // 图表时间轴使用的是“绝对时间”= timelineStart + relative
        // 所以更新当前点时，必须把相对时间加回去
        val absoluteTarget = timelineStart + clampedRelative
        val nextIndex = filteredPitch
            .sortedBy { it.timestamp }
            .indexOfLast { it.timestamp <= absoluteTarget }
            .let { if (it < 0) 0 else it }
        _currentPitch.value = filteredPitch.sortedBy { it.timestamp }.getOrNull(nextIndex)

        // 输入时间超出时长时：只更新定位与停止播放，不启动播放
        if (targetMs > timelineDuration) {
            if (_isPlaying.value) stopPlayback()
        } else if (_isPlaying.value) {
            // 若正在播放，则从新位置重启回放
            stopPlayback()
            startPlayback()
        }
    }

    private fun stopPlayback() {
        // The callback passed to the controller's stop clears the playing flag.
        playbackController.stop { _isPlaying.value = false }
    }

    private fun startPlayback() {
        // Runs on the IO dispatcher and works on snapshots, so recording-side changes do not alter
        // the lists being played.
        viewModelScope.launch(Dispatchers.IO) {
            val pitch = getRecordedPitchDataSnapshot()
            val audio = getRecordedAudioFramesSnapshot()
            if (pitch.isEmpty() || audio.isEmpty()) return@launch
            // Pitch and audio are trimmed to the same free-window start, using the pitch timestamp
            // for points and timestampMs for frames.
            val (filteredPitch, filteredAudio) = freePlaybackWindow()?.let { (start, _) ->
                val p = pitch.filter { it.timestamp >= start }
                val a = audio.filter { it.timestampMs >= start }
                p to a
            } ?: (pitch to audio)
            if (filteredPitch.isEmpty() || filteredAudio.isEmpty()) return@launch
            val filteredStart = filteredPitch.minOf { it.timestamp }
            val filteredEnd = filteredPitch.maxOf { it.timestamp }
            val filteredDuration = (filteredEnd - filteredStart).coerceAtLeast(0L)
            // A position at or past the end rewinds to the start; with a 30000 ms duration, a
            // position of 30000 becomes 0.
            if (filteredDuration > 0L && _playbackPositionMs.value >= filteredDuration) {
                _playbackPositionMs.value = 0L
            }

            playbackController.start(
                scope = viewModelScope,
                pitchData = filteredPitch,
                audioFrames = filteredAudio,
                startPositionMs = _playbackPositionMs.value,
                speed = _playbackSpeed.value,
                onProgress = { isPlaying, positionMs, currentPitch ->
                    _isPlaying.value = isPlaying
                    _playbackPositionMs.value = positionMs
                    if (currentPitch != null) _currentPitch.value = currentPitch
                }
            )
        }
    }

    fun hasRecordedData(): Boolean {
        val audioCount = synchronized(recordedAudioLock) { recordedAudioFrames.size }
        // Both audio frames and pitch points are required, since playback and seeking need both.
        return audioCount > 0 && pitchDataBuffer.size() > 0
    }

    fun getRecordedAudioFramesSnapshot(): List<RecordedAudioFrame> {
        // Copies under the lock so callers can iterate while the audio coroutine keeps appending.
        synchronized(recordedAudioLock) {
            return recordedAudioFrames.toList()
        }
    }

    fun getRecordedPitchDataSnapshot(): List<PitchData> {
        return pitchDataBuffer.all
    }

    /**
     * Anchor time and frequency of the current stable stretch for the auto-switch; both are null
     * when no stretch is being timed.
     */
    private var emptyStringStabilityStartTimeMs: Long? = null
    private var emptyStringStabilityFreqHz: Double? = null

    private fun centsDiff(freqA: Double, freqB: Double): Double {
        // Non-positive input yields 0, which never exceeds a threshold. Otherwise 880 against 440
        // gives 1200, and 466.16 against 440 gives about +100.
        if (freqA <= 0.0 || freqB <= 0.0) return 0.0
        return 1200.0 * log2(freqA / freqB)
    }

    /**
     * Pairs of session time in ms and RMS, appended only in updateMagnifierAutoLogic, and so only
     * for frames where a pitch was detected.
     */
    private val volumeHistory = ArrayDeque<Pair<Long, Float>>()

    private fun pruneVolumeHistory(nowMs: Long) {
        // Entries are appended in time order, so stale ones are removed from the front until the
        // oldest lies within 2500 ms of nowMs.
        while (volumeHistory.isNotEmpty() && nowMs - volumeHistory.first().first > VOLUME_HISTORY_WINDOW_MS) {
            volumeHistory.removeFirst()
        }
    }

    private fun detectEnvelopeInWindow(startMs: Long, endMs: Long): Boolean {
        if (volumeHistory.isEmpty()) return false

        var minVolume: Float? = null
        var peakVolume = 0f
        var lastPeakVolume = 0f
        var peakTime = -1L

        // The loop relies on ascending timestamps: it skips entries before the window and stops at
        // the first entry after it.
        for ((ts, vol) in volumeHistory) {
            if (ts < startMs) continue
            if (ts > endMs) break

            if (minVolume == null) {
                minVolume = vol
            }

            if (vol > peakVolume) {
                peakVolume = vol
                lastPeakVolume = peakVolume
                peakTime = ts
            } else {
                // In every case the variable ends as the last sample in the window, so the decay
                // ratio compares the final volume with the peak.
                lastPeakVolume = vol
            }
        }

        val start = minVolume ?: return false
        if (peakTime < 0) return false
        if (peakVolume < VOLUME_MIN_PEAK) return false

        // The rise is measured from the window start, not from the first sample. For example, with
        // samples at 1000 (0.01), 1120 (0.04) and 2900 (0.02) and a start of 1000, the rise is 120
        // ms, 0.04 ≥ 0.015, and the decay ratio of 0.5 passes.
        val riseDuration = peakTime - startMs
        if (riseDuration > VOLUME_RISE_TIME_MS) return false

        val peakOverStart = peakVolume >= start * VOLUME_PEAK_OVER_START
        if (!peakOverStart) return false

        val decayRatio = if (peakVolume > 0f) (lastPeakVolume / peakVolume) else 1f
        return decayRatio <= VOLUME_DECAY_MAX_RATIO
    }

    @Synchronized
    private fun updateMagnifierAutoLogic(
        currentPitchFreqHz: Double,
        currentVolume: Float,
        timestampMs: Long
    ) {
        // Automatic switching happens only during recording; playback never changes the display
        // mode.
        if (!_isRecording.value) return

        // The history is pruned before adding, so it always spans at most VOLUME_HISTORY_WINDOW_MS
        // up to this frame.
        pruneVolumeHistory(timestampMs)
        volumeHistory.addLast(timestampMs to currentVolume)

        when (_displayMode.value) {
            DisplayMode.NORMAL -> {
                // Leaving the frequency range abandons any stretch being timed.
                if (currentPitchFreqHz !in EMPTY_STRING_FREQ_MIN..EMPTY_STRING_FREQ_MAX) {
                    emptyStringStabilityStartTimeMs = null
                    emptyStringStabilityFreqHz = null
                    return
                }

                val start = emptyStringStabilityStartTimeMs
                val anchorFreq = emptyStringStabilityFreqHz
                // The first in-range frame becomes the anchor, and timing starts from it.
                if (start == null || anchorFreq == null) {
                    emptyStringStabilityStartTimeMs = timestampMs
                    emptyStringStabilityFreqHz = currentPitchFreqHz
                    return
                }

                val stableDiffCents = abs(centsDiff(currentPitchFreqHz, anchorFreq))
                // Drifting more than 50 cents re-anchors at the new pitch; an anchor of 440 with a
                // current pitch of 466 (about 99 cents) restarts the timer.
                if (stableDiffCents > EMPTY_STRING_THRESHOLD_CENTS) {
                    emptyStringStabilityStartTimeMs = timestampMs
                    emptyStringStabilityFreqHz = currentPitchFreqHz
                    return
                }

                val stableDurationMs = timestampMs - start
                if (stableDurationMs < AUTO_SWITCH_DURATION_MS) return

                // The envelope is judged over the first two seconds of the stable stretch, so the
                // onset must show a quick rise and then a decay.
                val hasEnvelope = detectEnvelopeInWindow(
                    startMs = start,
                    endMs = start + AUTO_SWITCH_DURATION_MS
                )

                if (hasEnvelope) {
                    _magnifierCenterFrequencyHz.value = currentPitchFreqHz
                    _displayMode.value = DisplayMode.PITCH_MAGNIFIER
                    emptyStringStabilityStartTimeMs = null
                    emptyStringStabilityFreqHz = null
                    volumeHistory.clear()
                } else {
                    // Without an envelope the stretch is dropped, so the next in-range frame
                    // re-anchors and another two seconds must pass.
                    emptyStringStabilityStartTimeMs = null
                    emptyStringStabilityFreqHz = null
                }
            }

            DisplayMode.PITCH_MAGNIFIER -> {
                val magnifierCenterFreq = _magnifierCenterFrequencyHz.value
                val magnifierDiffCents = abs(centsDiff(currentPitchFreqHz, magnifierCenterFreq))

                // A jump of more than 100 cents from the centre, for example to a different
                // string, restores normal mode and clears all auto-switch state.
                if (magnifierDiffCents > AUTO_EXIT_THRESHOLD_CENTS) {
                    _displayMode.value = DisplayMode.NORMAL
                    _magnifierCenterFrequencyHz.value = 440.0
                    emptyStringStabilityStartTimeMs = null
                    emptyStringStabilityFreqHz = null
                    volumeHistory.clear()
                } else {
                    // 放大中心频率跟随当前音高
                    _magnifierCenterFrequencyHz.value = currentPitchFreqHz
                }
            }

        }
    }

    /**
     * 处理音频数据
     */
    private fun processAudioData(audioData: FloatArray) {
        // This wall-clock reading times both the session offset of this frame and the silence
        // duration.
        val startTime = System.currentTimeMillis()
        val rms = fftProcessor.calculateRMS(audioData)
        // Volume is published for every frame, even before a session starts.
        _volume.value = rms

        if (!hasActiveRecordingSession) {
            // Frames quieter than the start threshold before the session opens are neither stored
            // nor analysed.
            if (rms < RecordingConfig.RECORDING_START_VOLUME_THRESHOLD) return
            hasActiveRecordingSession = true
            recordingStartTime = startTime
            pitchDataBuffer.clear()
            synchronized(recordedAudioLock) {
                recordedAudioFrames.clear()
                _recordedAudioFrameCount.value = 0
                _recordedPitchFrameCount.value = 0
            }
            lowVolumeStartTime = null
        }

        // The offset stored with the audio frame; pitch points take a later clock reading below.
        val sessionElapsedMs = startTime - recordingStartTime

        synchronized(recordedAudioLock) {
            recordedAudioFrames.add(
                RecordedAudioFrame(sessionElapsedMs, audioData.copyOf())
            )
            _recordedAudioFrameCount.value = recordedAudioFrames.size
        }
        _recordingTimelineMs.value = sessionElapsedMs

        if (rms < rmsThresholdByLevel(_settings.value.autoStopSilenceThresholdLevel)) {
            // Silence timing begins only on the tenth consecutive quiet frame, and stopping needs
            // 10 more seconds after that. So a stop needs at least 10 quiet frames plus 10 s of
            // silence, and any louder frame resets both.
            lowVolumeDebounceCounter += 1
            if (lowVolumeDebounceCounter >= AUTO_STOP_DEBOUNCE_FRAMES) {
                val silentAt = lowVolumeStartTime
                if (silentAt == null) lowVolumeStartTime = startTime
                else if (startTime - silentAt >= AUTO_STOP_SILENCE_DURATION_MS) {
                    // This runs on the Default dispatcher; returning skips pitch work for the
                    // frame that ended the session.
                    stopRecording()
                    return
                }
            }
        } else {
            lowVolumeDebounceCounter = 0
            lowVolumeStartTime = null
        }

        // 1. 音量过滤：低于手动设置阈值时跳过 F0 计算（录音帧已保留，便于回放）
        val settings = _settings.value
        if (rms < rmsThresholdByLevel(settings.volumeThresholdLevel)) {
            // A quiet frame clears the live note and does not feed the magnifier logic, but its
            // audio stays stored.
            _currentPitch.value = null
            return
        }

        // Live processing always uses the settings key, never a recorded session's metadata.
        val keySignature = KeySignatureTable.getKeySignature(settings.key, settings.mode)

        // 2. 基频检测
        val pitchDataList = simplePitchDetector.detectPitch(
            audioData,
            audioRecorder.sampleRate
        )

        if (pitchDataList.isNotEmpty()) {
            val primaryPitch = pitchDataList.first()
            // Read again after detection, so a point's time can be slightly later than its audio
            // frame's offset.
            val timestampMs = System.currentTimeMillis() - recordingStartTime
            val pitchCalculator = PitchCalculator(settings.a4FrequencyHz)
            pitchDataList.forEachIndexed { voiceIndex, pitchData ->
                if (voiceIndex > 0 && pitchData.confidence < 0.15) {
                    return@forEachIndexed
                }
                // The note name is recomputed from the frequency with the current A4 rather than
                // taken from the detector's result.
                val noteNameForPitch = pitchCalculator.frequencyToNote(pitchData.frequency).first
                val stringDeviation = TemperamentReference.deviationCents(
                    frequencyHz = pitchData.frequency,
                    noteName = noteNameForPitch,
                    keySignature = keySignature,
                    a4FrequencyHz = settings.a4FrequencyHz,
                    temperament = settings.temperament
                )
                val point = PitchData(
                    timestamp = timestampMs,
                    frequency = pitchData.frequency,
                    noteName = noteNameForPitch,
                    deviation = stringDeviation,
                    confidence = pitchData.confidence,
                    voiceIndex = voiceIndex
                )
                // Shares the instance monitor with recalculateAllPitchDeviations so an add cannot
                // interleave with the buffer being replaced.
                synchronized(this) { pitchDataBuffer.add(point) }
            }
            // Only the primary frequency drives the magnifier logic.
            updateMagnifierAutoLogic(primaryPitch.frequency, rms, timestampMs)
            if (pitchDataList.size > 1) {
                val accepted = pitchDataList.filterIndexed { i, p -> i == 0 || p.confidence >= 0.15 }
                Log.d("PitchDebug", "Multi-F0: total=${pitchDataList.size}, accepted=${accepted.size}, primary=${primaryPitch.frequency}Hz/${primaryPitch.noteName}, secondary=${accepted.drop(1).joinToString(", ") { "${it.frequency}Hz/${it.noteName}(conf=${String.format("%.2f", it.confidence)})" }}")
            } else {
                Log.d("PitchDebug", "F0 detected: freq=${primaryPitch.frequency}Hz, note=${primaryPitch.noteName}, deviation=${String.format("%.1f", primaryPitch.deviation)} cents, confidence=${String.format("%.2f", primaryPitch.confidence)}")
            }
            // The displayed pitch is rebuilt the same way as the stored voice 0 point so both show
            // the same note and deviation.
            val primaryNote = pitchCalculator.frequencyToNote(primaryPitch.frequency).first
            val primaryStringDeviation = TemperamentReference.deviationCents(
                frequencyHz = primaryPitch.frequency,
                noteName = primaryNote,
                keySignature = keySignature,
                a4FrequencyHz = settings.a4FrequencyHz,
                temperament = settings.temperament
            )
            val primaryDisplayPitch = PitchData(
                timestamp = timestampMs,
                frequency = primaryPitch.frequency,
                noteName = primaryNote,
                deviation = primaryStringDeviation,
                confidence = primaryPitch.confidence,
                voiceIndex = 0
            )
            _currentPitch.value = primaryDisplayPitch
            // The list and count are published once, after every accepted voice has been added.
            _pitchDataList.value = pitchDataForDisplay()
            _recordedPitchFrameCount.value = pitchDataBuffer.size()
        } else {
            Log.d("PitchDebug", "No F0 detected for this frame")
            // With no detected pitch the live note is cleared, but the frame's audio remains for
            // playback.
            _currentPitch.value = null
        }
        val cost = System.currentTimeMillis() - startTime
        Log.d("PitchPerf", "Frame processed in ${cost}ms (from samples received to F0 detection finished)")
    }

    override fun onCleared() {
        super.onCleared()
        // Playback and the recorder are stopped when the ViewModel is destroyed.
        stopPlayback()
        audioRecorder.stopRecording()
    }
}
