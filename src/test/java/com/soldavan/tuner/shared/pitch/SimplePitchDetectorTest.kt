/*
 * Feeds SimplePitchDetector synthetic 2048-sample buffers at 44100 Hz. Each note is built from a
 * fundamental and five harmonics at amplitude/h. The tests check the note name and cents error,
 * the order of two-note results by strength, the confidence of a soft second note, and an empty
 * result for silence.
 */
package com.soldavan.tuner.shared.pitch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.log2
import kotlin.math.sin

class SimplePitchDetectorTest {
    /**
     * The detector is told this rate, and tone() builds its samples at the same rate, so the
     * frequencies match.
     */
    private val sampleRate = 44100

    /** A bowed-string-like tone: fundamental plus decaying harmonics. */
    private fun tone(vararg notes: Pair<Double, Double>): FloatArray = FloatArray(2048) { n ->
        notes.sumOf { (hz, amp) ->
            (1..6).sumOf { h -> amp / h * sin(2 * PI * hz * h * n / sampleRate) }
        }.toFloat()
    }

    /**
     * Cents between two frequencies: 1200·log2(ratio), so 442 against 440 is about +7.9.
     */
    private fun cents(hz: Double, target: Double) = 1200 * log2(hz / target)

    @Test
    fun `a 440 Hz tone with harmonics is A4 within a few cents`() {
        // A single A4 at amplitude 0.4 must give at least one pitch.
        val pitches = SimplePitchDetector().detectPitch(tone(440.0 to 0.4), sampleRate)
        assertTrue(pitches.isNotEmpty())
        assertEquals("A4", pitches.first().noteName)
        // The frequency is printed if the check fails. It must be within 5 cents of 440.
        assertTrue(pitches.first().frequency.toString(), kotlin.math.abs(cents(pitches.first().frequency, 440.0)) < 5)
    }

    @Test
    fun `a double stop gives both notes, the stronger first`() {
        val pitches = SimplePitchDetector().detectPitch(tone(293.66 to 0.2, 440.0 to 0.4), sampleRate)
        // A4 at 0.4 is louder than D4 at 0.2, so it comes first.
        assertEquals(listOf("A4", "D4"), pitches.map { it.noteName })
        // The open G and D strings lie 98 Hz apart.
        val openStrings = SimplePitchDetector().detectPitch(tone(293.66 to 0.2, 196.0 to 0.4), sampleRate)
        // Here G3 is the louder note and leads.
        assertEquals(listOf("G3", "D4"), openStrings.map { it.noteName })
        // Played softly, the second note still reaches the 0.15 confidence that recording asks of it.
        val soft = SimplePitchDetector().detectPitch(tone(196.0 to 0.1, 293.66 to 0.1), sampleRate)
        assertEquals(listOf("G3", "D4"), soft.map { it.noteName })
        // With both notes at 0.1, G3 still comes first, and D4 must still reach 0.15 confidence.
        assertTrue(soft[1].confidence.toString(), soft[1].confidence >= 0.15)
    }

    @Test
    fun `silence gives no pitch`() {
        // An all-zero buffer yields an empty list, not a low-confidence guess.
        assertTrue(SimplePitchDetector().detectPitch(FloatArray(2048), sampleRate).isEmpty())
    }
}
