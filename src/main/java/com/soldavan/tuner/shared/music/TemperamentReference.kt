package com.soldavan.tuner.shared.music

import com.soldavan.tuner.shared.audio.PitchCalculator
import kotlin.math.pow

object TemperamentReference {

    /**
     * Deviation in cents from the chosen reference. Positive = sharp, negative = flat.
     * Equal temperament uses the [PitchCalculator] 12-TET snap; other options use [JustIntonation]
     * / [PythagoreanIntonation] around [noteName] in [keySignature].
     */
    fun deviationCents(
        frequencyHz: Double,
        noteName: String,
        keySignature: KeySignature,
        a4FrequencyHz: Double,
        temperament: TemperamentKind
    ): Double {
        if (frequencyHz <= 0) return 0.0
        return when (temperament) {
            TemperamentKind.EQUAL_TEMPERAMENT -> {
                // noteName and keySignature are not used here. The deviation is measured against
                // whichever note PitchCalculator resolves from frequencyHz.
                val calculator = PitchCalculator(a4FrequencyHz)
                calculator.frequencyToNote(frequencyHz).second
            }
            TemperamentKind.JUST_INTONATION ->
                JustIntonation.deviationCents(frequencyHz, noteName, keySignature, a4FrequencyHz)
            TemperamentKind.PYTHAGOREAN ->
                PythagoreanIntonation.deviationCents(frequencyHz, noteName, keySignature, a4FrequencyHz)
        }
    }

    /**
     * Unlike deviationCents, an unparsable name throws here for equal temperament and Pythagorean
     * instead of giving 0.
     */
    fun referenceFrequencyHz(
        noteName: String,
        keySignature: KeySignature,
        a4Hz: Double,
        kind: TemperamentKind
    ): Double = when (kind) {
        TemperamentKind.EQUAL_TEMPERAMENT -> {
            val midi = JustIntonation.parseNoteNameToMidi(noteName)
                ?: throw IllegalArgumentException("Invalid note name: $noteName")
            // 69 is the MIDI number of A4. With a4Hz 440, MIDI 60 gives 440 * 2^(-9/12) ≈ 261.63
            // Hz.
            a4Hz * 2.0.pow((midi - 69) / 12.0)
        }
        TemperamentKind.JUST_INTONATION ->
            JustIntonation.referenceFrequencyHz(noteName, keySignature, a4Hz)
        TemperamentKind.PYTHAGOREAN ->
            PythagoreanIntonation.referenceFrequencyHz(noteName, keySignature, a4Hz)
    }
}
