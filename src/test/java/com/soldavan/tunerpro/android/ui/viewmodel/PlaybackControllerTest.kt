package com.soldavan.tunerpro.android.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.soldavan.tuner.shared.model.PitchData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.atomic.AtomicInteger

@RunWith(AndroidJUnit4::class)
class PlaybackControllerTest {
    private val bytesPlayed = AtomicInteger()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> bytesPlayed.addAndGet(bytes.size) }

    @After
    fun tearDown() = ShadowAudioTrack.removeAudioDataListener(listener)

    /** 20 frames of 2048 samples (about 46 ms each), a pitch point at every frame from the 3rd on. */
    private val frames = List(20) { RecordedAudioFrame(it * 46L, FloatArray(2048) { 0.1f }) }
    private val points = (2 until 20).map { PitchData(it * 46L, 440.0 + it, "A4", 0.0, 1.0) }

    @Test
    fun `plays the frames from the start position to the end and reports position and pitch`() = runBlocking {
        ShadowAudioTrack.addAudioDataListener(listener)
        val progress = mutableListOf<Triple<Boolean, Long, PitchData?>>()
        val done = CompletableDeferred<Unit>()
        PlaybackController(ApplicationProvider.getApplicationContext<Application>()).start(
            scope = this, pitchData = points, audioFrames = frames, startPositionMs = 460L, speed = 1.5f,
        ) { playing, position, pitch ->
            synchronized(progress) { progress.add(Triple(playing, position, pitch)) }
            if (!playing) done.complete(Unit)
        }
        withTimeout(5_000) { done.await() }

        // Position 460 ms after the first point (92 ms) is 552 ms, inside frame 12: its remaining
        // samples and the 7 frames after it are played.
        val expectedSamples = (12 * 46 + 46 - 552) * 44100 / 1000 + 7 * 2048
        assertTrue(bytesPlayed.get() / 4 in expectedSamples - 50..expectedSamples + 50)
        assertEquals(Triple(true, 460L, points[10]), progress.first())
        val last = progress.last()
        assertEquals(false, last.first)
        assertEquals(20 * 46L - 92, last.second)
        assertEquals(points.last(), last.third)
        assertTrue(progress.zipWithNext().all { (a, b) -> a.second <= b.second })
    }

    @Test
    fun `stop ends playback and calls back`() = runBlocking {
        val controller = PlaybackController(ApplicationProvider.getApplicationContext<Application>())
        val reports = AtomicInteger()
        controller.start(this, points, frames, 0L, 0.25f) { _, _, _ -> reports.incrementAndGet() }
        // The first report can take a while where the audio track is slow to set up.
        withTimeout(5_000) { while (reports.get() < 2) kotlinx.coroutines.delay(10) }
        var stopped = false
        controller.stop { stopped = true }
        assertTrue(stopped)
        kotlinx.coroutines.delay(100)
        val seen = reports.get()
        kotlinx.coroutines.delay(400)
        // At a quarter speed the 20 frames would take almost 4 s; nothing is reported after stop.
        assertEquals(seen, reports.get())
        assertTrue(seen in 1..10)
    }
}
