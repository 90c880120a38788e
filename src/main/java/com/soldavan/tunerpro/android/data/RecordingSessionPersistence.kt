/*
 * Persists the latest recording session as two files in a cache subdirectory: a JSON document of
 * pitch points with playback metadata, and a binary stream of timestamped float audio frames.
 * saveSession writes only when isPro is true and both lists are non-empty. It trims both lists to
 * the last minute through trimToFreeWindow, writes the cache pair, then writes a timestamped copy
 * to an export folder. loadSession reads the pair back, accepting either a bare JSON array or the
 * object form, and returns null when a file is missing, unreadable or yields an empty list.
 * hasSavedSession and clearTempSession check and delete that same cache pair.
 */
package com.soldavan.tunerpro.android.data

import android.content.Context
import android.os.Environment
import android.util.Log
import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.music.Mode
import com.soldavan.tuner.shared.music.TemperamentKind
import com.soldavan.tunerpro.android.ui.viewmodel.RecordedAudioFrame
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * 最近一次录音会话持久化（pitch 轨迹 + 对齐录音 PCM）。
 * 非 Pro 版本不落盘。
 * Pro 版本在**应用私有 cache 目录**保存临时会话，并额外在 **Music/ViolinTunerPro** 留一份导出。
 */
object RecordingSessionPersistence {
    private const val TAG = "SessionPersistence"
    private const val DIR = "violin_session_cache"
    private const val PRO_SUBDIR = "ViolinTunerPro"
    private const val FREE_VISIBLE_MS = 60_000L

    /**
     * The directory is created on demand, so pitchFile and audioFile can be called before anything
     * has been saved.
     */
    private fun sessionDir(context: Context): File =
        File(context.cacheDir, DIR).also { if (!it.exists()) it.mkdirs() }

    private fun pitchFile(context: Context) = File(sessionDir(context), "last_session_pitch.json")
    private fun audioFile(context: Context) = File(sessionDir(context), "last_session_audio.bin")

    /**
     * Only checks that the files exist and exceed minimal byte sizes; nothing is parsed, so
     * loadSession can still return null afterwards.
     */
    fun hasSavedSession(context: Context): Boolean =
        pitchFile(context).exists() && audioFile(context).exists() &&
            pitchFile(context).length() > 2L && audioFile(context).length() > 8L

    /**
     * 仅保留**最后一分钟**的数据（以会话内最大时间戳为终点）。
     */
    fun trimToFreeWindow(
        pitch: List<PitchData>,
        audio: List<RecordedAudioFrame>,
    ): Pair<List<PitchData>, List<RecordedAudioFrame>> {
        if (pitch.isEmpty() && audio.isEmpty()) return pitch to audio
        // The window ends at the latest timestamp across both lists. For example, pitch max 90_000
        // and audio max 95_000 give endMs 95_000 and startMs 35_000, and entries at 35_000 or
        // later are kept.
        val endMs = listOfNotNull(pitch.maxOfOrNull { it.timestamp }, audio.maxOfOrNull { it.timestampMs })
            .maxOrNull() ?: return pitch to audio
        // When endMs is under 60_000, startMs clamps to 0 and nothing is dropped.
        val startMs = (endMs - FREE_VISIBLE_MS).coerceAtLeast(0L)
        val p = pitch.filter { it.timestamp >= startMs }
        val a = audio.filter { it.timestampMs >= startMs }
        return p to a
    }

    /**
     * 仅当 [isPro] 为 true 时保存：临时会话写在 cache，并额外导出到 Music/ViolinTunerPro。
     */
    fun saveSession(
        context: Context,
        pitch: List<PitchData>,
        audio: List<RecordedAudioFrame>,
        meta: SessionPlaybackMeta,
        isPro: Boolean,
    ) {
        if (!isPro) {
            Log.d(TAG, "skip save: not pro version")
            return
        }
        if (pitch.isEmpty() || audio.isEmpty()) {
            Log.d(TAG, "skip save: empty session")
            return
        }
        val (pTrim, aTrim) = trimToFreeWindow(pitch, audio)
        // One list can lose every entry in the trim, for example when audio runs to 200_000 but
        // pitch stopped at 100_000, so the check is repeated after trimming.
        if (pTrim.isEmpty() || aTrim.isEmpty()) {
            Log.d(TAG, "skip save: empty after trim")
            return
        }
        // Any throwable is logged and swallowed. If writeAudio fails, the new pitch file is left
        // beside the older audio file. The cache pair is written before the export, so an export
        // failure does not undo it.
        try {
            writePitch(pitchFile(context), pTrim, meta)
            writeAudio(audioFile(context), aTrim)
            Log.d(TAG, "saved temp session pitch=${pTrim.size} audio=${aTrim.size} meta=${meta.temperament}")
            copyToProExport(context, pTrim, aTrim, meta)
        } catch (e: Throwable) {
            Log.e(TAG, "save failed", e)
        }
    }

    private fun copyToProExport(
        context: Context,
        pitch: List<PitchData>,
        audio: List<RecordedAudioFrame>,
        meta: SessionPlaybackMeta,
    ) {
        // Falls back to an internal exports folder when getExternalFilesDir returns null, e.g.
        // when external storage is unavailable.
        val root = (context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
            ?: File(context.filesDir, "exports")).let { File(it, PRO_SUBDIR) }
        if (!root.exists()) root.mkdirs()
        // Names use local time to the second, so two saves within the same second overwrite the
        // same export pair.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val f1 = File(root, "ViolinTunerPro_recording_${ts}_pitch.json")
        val f2 = File(root, "ViolinTunerPro_recording_${ts}_audio.bin")
        writePitch(f1, pitch, meta)
        writeAudio(f2, audio)
        Log.d(TAG, "pro export: ${f1.absolutePath}, ${f2.absolutePath}")
    }

    fun loadSession(context: Context): LoadedSession? {
        val pf = pitchFile(context)
        val af = audioFile(context)
        if (!pf.exists() || !af.exists()) return null
        return try {
            val (pitch, meta) = readPitch(pf)
            val audio = readAudio(af)
            // Empty lists count as no session; this includes the audio file with a wrong magic
            // value, which reads as an empty list.
            if (pitch.isEmpty() || audio.isEmpty()) null else LoadedSession(pitch, audio, meta)
        } catch (e: Throwable) {
            Log.e(TAG, "load failed", e)
            null
        }
    }

    fun clearTempSession(context: Context) {
        // Delete results and exceptions are ignored, so a failed delete leaves the files in place
        // without notice.
        runCatching {
            pitchFile(context).delete()
            audioFile(context).delete()
        }
    }

    private fun writePitch(file: File, pitch: List<PitchData>, meta: SessionPlaybackMeta) {
        val arr = JSONArray()
        pitch.forEach { p ->
            arr.put(
                JSONObject().apply {
                    put("timestamp", p.timestamp)
                    put("frequency", p.frequency)
                    put("noteName", p.noteName)
                    put("deviation", p.deviation)
                    put("confidence", p.confidence)
                    put("voiceIndex", p.voiceIndex)
                },
            )
        }
        val root = JSONObject().apply {
            put("formatVersion", 1)
            // Records the moment of writing in UTC. The timestamp from meta is not written.
            put(
                "timestamp",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date()),
            )
            put("temperament", meta.temperament.name)
            put("key", meta.key)
            put("mode", meta.mode.name)
            put("a4Hz", meta.a4FrequencyHz)
            put("points", arr)
        }
        file.outputStream().use { out ->
            out.write(root.toString().toByteArray(Charsets.UTF_8))
        }
    }

    private fun readPitch(file: File): Pair<List<PitchData>, SessionPlaybackMeta?> {
        val raw = file.readText(Charsets.UTF_8).trim()
        // The bare-array form carries no metadata, so meta comes back null.
        if (raw.startsWith("[")) {
            return readPitchPointsArray(JSONArray(raw)) to null
        }
        val root = JSONObject(raw)
        val arr = root.getJSONArray("points")
        val list = readPitchPointsArray(arr)
        // A missing metadata field or an unknown enum name makes only meta null; the points still
        // load.
        val meta = runCatching {
            SessionPlaybackMeta(
                timestamp = root.optString("timestamp", ""),
                temperament = TemperamentKind.valueOf(root.getString("temperament")),
                key = root.getString("key"),
                mode = Mode.valueOf(root.getString("mode")),
                a4FrequencyHz = root.getDouble("a4Hz"),
            )
        }.getOrNull()
        return list to meta
    }

    /**
     * voiceIndex defaults to 0 when absent. Any other missing field throws, and loadSession then
     * returns null.
     */
    private fun readPitchPointsArray(arr: JSONArray): List<PitchData> =
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PitchData(
                timestamp = o.getLong("timestamp"),
                frequency = o.getDouble("frequency"),
                noteName = o.getString("noteName"),
                deviation = o.getDouble("deviation"),
                confidence = o.getDouble("confidence"),
                voiceIndex = o.optInt("voiceIndex", 0),
            )
        }

    /**
     * meta is null for the array-form file or when its metadata could not be parsed.
     */
    data class LoadedSession(
        val pitch: List<PitchData>,
        val audio: List<RecordedAudioFrame>,
        val meta: SessionPlaybackMeta? = null,
    )

    private const val AUDIO_MAGIC = 0x56545031 // "VTP1"

    /**
     * Layout is magic, version 1, then the frame count, followed by each frame's long timestamp,
     * int sample count and samples. Header values use DataOutputStream's big-endian order, while
     * samples are little-endian floats. A 256-sample frame takes 8 + 4 + 1024 = 1036 bytes.
     */
    private fun writeAudio(file: File, frames: List<RecordedAudioFrame>) {
        DataOutputStream(file.outputStream()).use { out ->
            out.writeInt(AUDIO_MAGIC)
            out.writeInt(1) // version
            out.writeInt(frames.size)
            frames.forEach { f ->
                out.writeLong(f.timestampMs)
                out.writeInt(f.samples.size)
                val bb = ByteBuffer.allocate(f.samples.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                f.samples.forEach { bb.putFloat(it) }
                out.write(bb.array())
            }
        }
    }

    private fun readAudio(file: File): List<RecordedAudioFrame> =
        DataInputStream(file.inputStream()).use { inp ->
            val magic = inp.readInt()
            if (magic != AUDIO_MAGIC) {
                Log.e(TAG, "bad audio magic")
                return@use emptyList()
            }
            // The version value is read past and not checked.
            inp.readInt() // version
            val n = inp.readInt()
            val out = ArrayList<RecordedAudioFrame>(n)
            repeat(n) {
                val ts = inp.readLong()
                val len = inp.readInt()
                // A truncated file makes readFully throw EOFException, which loadSession catches
                // and turns into null.
                val buf = ByteArray(len * 4)
                inp.readFully(buf)
                val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                val samples = FloatArray(len) { bb.getFloat() }
                out.add(RecordedAudioFrame(ts, samples))
            }
            out
        }

    /**
     * temperament and mode are stored by enum name, so renaming an enum constant makes older files
     * load with null meta.
     */
    data class SessionPlaybackMeta(
        /** ISO 时间戳；若未知可传空串，读文件时也可能为空。 */
        val timestamp: String = "",
        val temperament: TemperamentKind,
        val key: String,
        val mode: Mode,
        val a4FrequencyHz: Double,
    )
}
