package com.soldavan.tuner.shared.music

import kotlin.math.ln
import kotlin.math.pow

/**
 * Pythagorean tuning reference: ideal frequency for a note in a key using
 * ratios built from perfect fifths (3/2) relative to the tonic.
 */
object PythagoreanIntonation {

    private const val A4_MIDI = 69

    // Major scale degrees (semitones from tonic) and Pythagorean ratios to tonic.
    private val MAJOR_INTERVALS = intArrayOf(0, 2, 4, 5, 7, 9, 11)
    /**
     * Index-aligned with MAJOR_INTERVALS; both arrays must keep the same length and order.
     */
    private val MAJOR_RATIOS = doubleArrayOf(
        1.0,            // 1
        9.0 / 8.0,      // 2
        81.0 / 64.0,    // 3
        4.0 / 3.0,      // 4
        3.0 / 2.0,      // 5
        27.0 / 16.0,    // 6
        243.0 / 128.0   // 7
    )

    // Natural minor scale degrees and Pythagorean ratios to tonic.
    private val MINOR_INTERVALS = intArrayOf(0, 2, 3, 5, 7, 8, 10)
    /**
     * Index-aligned with MINOR_INTERVALS in the same way.
     */
    private val MINOR_RATIOS = doubleArrayOf(
        1.0,            // 1
        9.0 / 8.0,      // 2
        32.0 / 27.0,    // b3
        4.0 / 3.0,      // 4
        3.0 / 2.0,      // 5
        128.0 / 81.0,   // b6
        16.0 / 9.0      // b7
    )

    /**
     * Pythagorean reference frequency for [noteName] in [keySignature].
     */
    fun referenceFrequencyHz(noteName: String, keySignature: KeySignature, a4Hz: Double = 440.0): Double {
        val midi = JustIntonation.parseNoteNameToMidi(noteName) ?: throw IllegalArgumentException("Invalid note name: $noteName")
        return referenceFrequencyHzForMidi(midi, keySignature, a4Hz)
    }

    /**
     * Pythagorean reference frequency for [midiNote] in [keySignature].
     * Notes outside the scale fall back to 12-TET.
     */
    fun referenceFrequencyHzForMidi(midiNote: Int, keySignature: KeySignature, a4Hz: Double = 440.0): Double {
        val tonicPc = JustIntonation.tonicPitchClassFromKeyName(keySignature.key)
        val intervals = if (keySignature.mode == Mode.MAJOR) MAJOR_INTERVALS else MINOR_INTERVALS
        val ratios = if (keySignature.mode == Mode.MAJOR) MAJOR_RATIOS else MINOR_RATIOS

        // Example: D major, MIDI 69 (A4). The tonic lands on 62, 7 semitones below, which is
        // degree index 4 with ratio 3/2. That gives 293.66 Hz * 1.5 = 440.50 Hz.
        val tonicMidi = tonicMidiAtOrBelow(midiNote, tonicPc)
        val semitonesFromTonic = midiNote - tonicMidi
        // For a non-negative note the tonic is 0 to 11 semitones below, so semitonesFromTonic is
        // already in 0..11.
        val degree = ((semitonesFromTonic % 12) + 12) % 12
        val octavesAboveTonic = semitonesFromTonic / 12

        val idx = intervals.indexOf(degree)
        return if (idx >= 0) {
            val ratio = ratios[idx] * 2.0.pow(octavesAboveTonic.toDouble())
            // The tonic is pinned to its 12-TET pitch, so the tonic itself always matches equal
            // temperament.
            equalTemperamentFrequency(tonicMidi, a4Hz) * ratio
        } else {
            equalTemperamentFrequency(midiNote, a4Hz)
        }
    }

    /**
     * Deviation in cents from Pythagorean reference (0 = in tune). Positive = sharp (pitch up), negative = flat (pitch down).
     */
    fun deviationCents(measuredHz: Double, noteName: String, keySignature: KeySignature, a4Hz: Double = 440.0): Double {
        // Non-positive input and any IllegalArgumentException from parsing or key lookup all
        // report 0, which reads as in tune.
        if (measuredHz <= 0) return 0.0
        return try {
            val refHz = referenceFrequencyHz(noteName, keySignature, a4Hz)
            if (refHz <= 0) return 0.0
            1200.0 * ln(measuredHz / refHz) / ln(2.0)
        } catch (e: IllegalArgumentException) {
            0.0
        }
    }

    /** 12-TET frequency for MIDI note: a4Hz * 2^((midi - 69)/12). */
    private fun equalTemperamentFrequency(midiNote: Int, a4Hz: Double): Double =
        a4Hz * 2.0.pow((midiNote - A4_MIDI) / 12.0)

    /** MIDI note number of the nearest tonic at or below the given MIDI note. */
    private fun tonicMidiAtOrBelow(noteMidi: Int, tonicPc: Int): Int {
        val tonicInSameOctave = (noteMidi / 12) * 12 + tonicPc
        return if (tonicInSameOctave <= noteMidi) tonicInSameOctave else tonicInSameOctave - 12
    }
}
