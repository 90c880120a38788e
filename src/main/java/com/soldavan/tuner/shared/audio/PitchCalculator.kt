/*
 * Converts between frequency and MIDI note numbers in equal temperament, using a configurable
 * reference for MIDI 69 (A4). It also names the nearest note with its cent offset. frequencyToNote
 * goes through frequencyToMidi, then rounds the result and splits it into note name, octave and
 * remainder.
 */
package com.soldavan.tuner.shared.audio

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 周波数を音名と音程に変換するクラス
 */
class PitchCalculator(private val referenceFrequency: Double = 440.0) {

    companion object {
        private const val A4_MIDI = 69

        private val NOTE_NAMES = arrayOf(
            "C", "C#", "D", "D#", "E", "F",
            "F#", "G", "G#", "A", "A#", "B"
        )
    }

    fun frequencyToMidi(frequency: Double): Double {
        return 12.0 * log2(frequency / referenceFrequency) + A4_MIDI
    }

    fun midiToFrequency(midi: Double): Double {
        return referenceFrequency * 2.0.pow((midi - A4_MIDI) / 12.0)
    }

    fun frequencyToNote(frequency: Double): Pair<String, Double> {
        val midi = frequencyToMidi(frequency)
        val midiRounded = midi.roundToInt()

        val octave = (midiRounded / 12) - 1
        val noteIndex = midiRounded % 12
        val noteName = "${NOTE_NAMES[noteIndex]}$octave"

        // Example: 445 Hz at the 440 reference gives a MIDI value of about 69.196, which rounds to
        // 69 ("A4"), so the offset is about +19.6 cents. Because the value is rounded to the
        // nearest note, offsets stay within about ±50 cents.
        val centsDeviation = (midi - midiRounded) * 100.0

        return Pair(noteName, centsDeviation)
    }

    private fun log2(x: Double): Double {
        return kotlin.math.ln(x) / kotlin.math.ln(2.0)
    }
}
