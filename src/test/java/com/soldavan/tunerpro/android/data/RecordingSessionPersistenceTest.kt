/*
 * Round-trips a recording session through RecordingSessionPersistence on the Robolectric
 * application context. A Pro save must come back from loadSession with equal points, frame
 * timestamps, samples and meta. A free save must leave hasSavedSession false and loadSession null.
 * A truncated pitch file must load as null rather than fail.
 */
package com.soldavan.tunerpro.android.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tuner.shared.music.Mode
import com.soldavan.tuner.shared.music.TemperamentKind
import com.soldavan.tunerpro.android.ui.viewmodel.RecordedAudioFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class RecordingSessionPersistenceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The second point carries voiceIndex 1, so a non-default voice must survive the save too.
     */
    private val pitch = listOf(
        PitchData(100, 440.5, "A4", 2.0, 0.9),
        PitchData(146, 659.3, "E5", -1.5, 0.4, voiceIndex = 1),
    )
    /**
     * The samples include negative and full-scale values, and they are compared exactly after
     * loading.
     */
    private val audio = listOf(RecordedAudioFrame(90, floatArrayOf(0.25f, -0.5f)), RecordedAudioFrame(136, floatArrayOf(1f)))
    /**
     * A non-default temperament, key, minor mode and 442 Hz, so a lost or swapped meta field shows
     * up.
     */
    private val meta = RecordingSessionPersistence.SessionPlaybackMeta(
        timestamp = "", temperament = TemperamentKind.JUST_INTONATION, key = "D", mode = Mode.MINOR, a4FrequencyHz = 442.0,
    )

    @Test
    fun `a Pro save loads back with its points, frames and meta`() {
        RecordingSessionPersistence.saveSession(context, pitch, audio, meta, isPro = true)
        assertTrue(RecordingSessionPersistence.hasSavedSession(context))
        val loaded = RecordingSessionPersistence.loadSession(context)!!
        assertEquals(pitch, loaded.pitch)
        assertEquals(audio.map { it.timestampMs }, loaded.audio.map { it.timestampMs })
        // The samples are compared element by element with zero tolerance.
        audio.zip(loaded.audio).forEach { (a, b) -> assertArrayEquals(a.samples, b.samples, 0f) }
        // The loaded timestamp is copied in, so that field alone is left out of the comparison.
        assertEquals(meta.copy(timestamp = loaded.meta!!.timestamp), loaded.meta)
    }

    @Test
    fun `the free build writes nothing`() {
        // Cleared first, so a session already in the cache cannot decide the checks that follow.
        RecordingSessionPersistence.clearTempSession(context)
        RecordingSessionPersistence.saveSession(context, pitch, audio, meta, isPro = false)
        assertFalse(RecordingSessionPersistence.hasSavedSession(context))
        assertNull(RecordingSessionPersistence.loadSession(context))
    }

    @Test
    fun `a corrupt file loads as no session`() {
        RecordingSessionPersistence.saveSession(context, pitch, audio, meta, isPro = true)
        // The pitch file under the cache directory is cut off mid-array. loadSession must then
        // return null, not throw.
        File(context.cacheDir, "violin_session_cache/last_session_pitch.json").writeText("{\"points\": [")
        assertNull(RecordingSessionPersistence.loadSession(context))
    }
}
