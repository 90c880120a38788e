/*
 * Captures mono 16-bit microphone audio at 44100 Hz on a background thread and publishes each read
 * as a 2048-element float frame through a StateFlow. startRecording checks permission, then builds
 * and starts an AudioRecord and spawns the thread that runs streamMicAsAudioFrames. stopRecording
 * clears the flag, interrupts that thread and releases the recorder. A null flow value means no
 * session is producing frames.
 */
package com.soldavan.tunerpro.android.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lint's permission warning is suppressed because hasRecordPermission is checked at run time
 * before any AudioRecord is built.
 */
@SuppressLint("MissingPermission")
class AudioRecorder(private val context: Context) {

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val FIXED_BUFFER_SIZE = 2048
    }

    private val _audioDataFlow = MutableStateFlow<FloatArray?>(null)
    val audioDataFlow: StateFlow<FloatArray?> = _audioDataFlow.asStateFlow()

    /**
     * The reading thread compares this with its own recorder on exit, while start and stop replace
     * it from another thread.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    /**
     * The reading thread checks this on every loop pass, so clearing it ends the loop once the
     * current read returns.
     */
    @Volatile
    var isRecording = false
        private set

    val sampleRate: Int
        get() = SAMPLE_RATE

    fun startRecording(): Boolean {
        if (isRecording) return false
        if (!hasRecordPermission()) {
            Log.e("AudioRecorder", "RECORD_AUDIO permission is not granted")
            return false
        }

        return try {
            val minBufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )

            if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Log.e("AudioRecorder", "Failed to get min buffer size")
                return false
            }

            // FIXED_BUFFER_SIZE * 4 is 8192 bytes, which holds two 2048-sample PCM16 frames; it is
            // raised to the device minimum if that is larger.
            val recordBufferSize = maxOf(minBufferSize, FIXED_BUFFER_SIZE * 4)
            val candidate = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                recordBufferSize
            )

            if (candidate.state != AudioRecord.STATE_INITIALIZED) {
                Log.e("AudioRecorder", "AudioRecord initialization failed")
                candidate.release()
                return false
            }

            audioRecord = candidate
            // The flag is set before the thread starts, so the loop condition already holds on its
            // first check.
            isRecording = true
            candidate.startRecording()

            recordingThread = Thread {
                streamMicAsAudioFrames()
            }.also {
                it.start()
            }

            true
        } catch (e: Exception) {
            Log.e("AudioRecorder", "Failed to start recording", e)
            // Releases any recorder already assigned and clears the flow, so a later start can
            // run.
            stopRecording()
            false
        }
    }

    fun stopRecording() {
        isRecording = false
        recordingThread?.interrupt()
        recordingThread = null

        audioRecord?.apply {
            runCatching { stop() }
            release()
        }
        audioRecord = null

        _audioDataFlow.value = null
    }

    private fun streamMicAsAudioFrames() {
        // A local reference keeps this loop on its own session's recorder even after the field is
        // cleared or replaced.
        val recorder = audioRecord ?: return
        val buffer = ShortArray(FIXED_BUFFER_SIZE)

        try {
            while (isRecording && !Thread.currentThread().isInterrupted) {
                val samplesRead = recorder.read(buffer, 0, buffer.size)
                // Zero or a negative error code yields no frame, and the loop simply reads again.
                if (samplesRead <= 0) continue

                // Unfilled tail of the frame stays zero
                val floatData = FloatArray(FIXED_BUFFER_SIZE)
                for (i in 0 until samplesRead) {
                    // Normalize PCM16 signed short to float [-1.0, 1.0)
                    floatData[i] = buffer[i].toFloat() / 32768.0f
                }

                // Each pass publishes a new array, so a collector holding an earlier frame never
                // sees it overwritten.
                _audioDataFlow.value = floatData
            }
        } catch (e: Exception) {
            Log.e("AudioRecorder", "Failed to stream microphone data", e)
        } finally {
            // Runs on normal exit and on error, so observers always see the end as null. A thread
            // whose recorder a new start has already replaced leaves that session alone.
            val current = audioRecord
            if (current == null || current === recorder) {
                isRecording = false
                _audioDataFlow.value = null
            }
        }
    }

    private fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }
}
