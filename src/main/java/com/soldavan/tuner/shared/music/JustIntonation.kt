/*
 * Computes just-intonation target frequencies and cent deviations relative to a key's tonic. A
 * note name is parsed to a MIDI number, and the nearest tonic at or below it is found. The
 * semitone distance from that tonic picks a ratio from the major or minor table. The target is the
 * tonic's equal-tempered frequency (from a4Hz) multiplied by that ratio. Notes outside the scale
 * fall back to plain equal temperament. The pitch-class helpers are also used by DiatonicScale.
 */
package com.soldavan.tuner.shared.music

import kotlin.math.ln
import kotlin.math.pow

/**
 * 純正律（ジャストイントネーション）における基準周波数計算。
 * 調のトニックを基準とした純正律の比率（A4=440Hz 基準）を使用。
 */
object JustIntonation {

    private const val A4_MIDI = 69
    /**
     * Each interval array is index-aligned with its ratio array below. For example, major index 2
     * pairs 4 semitones with 5/4.
     */
    private val MAJOR_INTERVALS = intArrayOf(0, 2, 4, 5, 7, 9, 11)
    private val MINOR_INTERVALS = intArrayOf(0, 2, 3, 5, 7, 8, 10)

    private val MAJOR_RATIOS = doubleArrayOf(
        1.0, 9.0 / 8.0, 5.0 / 4.0, 4.0 / 3.0, 3.0 / 2.0, 5.0 / 3.0, 15.0 / 8.0
    )
    private val MINOR_RATIOS = doubleArrayOf(
        1.0, 9.0 / 8.0, 6.0 / 5.0, 4.0 / 3.0, 3.0 / 2.0, 8.0 / 5.0, 9.0 / 5.0
    )

    /**
     * 指定した音名と調に対する純正律の基準周波数（Hz）を返す。A4基準で実装。
     *
     * @param noteName 音名（例: "A4", "B4", "C#5"）
     * @param keySignature 現在の調
     * @param a4Hz 基準A4の周波数（デフォルト 440.0）
     * @throws IllegalArgumentException noteName が解析できない場合
     */
    fun referenceFrequencyHz(
        noteName: String,
        keySignature: KeySignature,
        a4Hz: Double = 440.0
    ): Double {
        // A note name that cannot be parsed becomes an exception, which deviationCents catches.
        val midiNote = parseNoteNameToMidi(noteName)
            ?: throw IllegalArgumentException("Invalid note name: $noteName")
        return referenceFrequencyHzForMidi(midiNote, keySignature, a4Hz)
    }

    /**
     * 指定したMIDIノート番号と調に対する純正律の基準周波数（Hz）を返す。
     */
    fun referenceFrequencyHzForMidi(
        midiNote: Int,
        keySignature: KeySignature,
        a4Hz: Double = 440.0
    ): Double {
        val tonicPc = tonicPitchClassFromKeyName(keySignature.key)
        val intervals = if (keySignature.mode == Mode.MAJOR) MAJOR_INTERVALS else MINOR_INTERVALS
        val ratios = if (keySignature.mode == Mode.MAJOR) MAJOR_RATIOS else MINOR_RATIOS

        // Example: D major (tonicPc 2) with F#4 (MIDI 66) gives tonic 62, semitone 4 and ratio
        // 5/4, so 293.66 × 1.25 ≈ 367.1 Hz instead of the equal-tempered 369.99 Hz. For
        // non-negative MIDI numbers the tonic lies 0..11 semitones below, so j equals semitone and
        // octaveOffset is 0.
        val tonicMidi = tonicMidiAtOrBelow(midiNote, tonicPc)
        val semitone = midiNote - tonicMidi
        val j = ((semitone % 12) + 12) % 12
        val octaveOffset = (semitone / 12)

        val ratioIndex = intervals.indexOf(j)
        // A non-scale degree, such as C#4 in C major (j = 1), gets its equal-tempered frequency of
        // about 277.18 Hz.
        return if (ratioIndex >= 0) {
            val relativeRatio = ratios[ratioIndex] * 2.0.pow(octaveOffset.toDouble())
            equalTemperamentFrequency(tonicMidi, a4Hz) * relativeRatio
        } else {
            equalTemperamentFrequency(midiNote, a4Hz)
        }
    }

    /**
     * 実測周波数と指定音名・調の純正律基準のずれをセントで返す。
     * 音名解析失敗時は0を返す。
     */
    fun deviationCents(
        measuredHz: Double,
        noteName: String,
        keySignature: KeySignature,
        a4Hz: Double = 440.0
    ): Double {
        // Guarding here keeps ln from being called on zero or a negative ratio.
        if (measuredHz <= 0.0) return 0.0
        // The catch also covers an IllegalArgumentException from a bad key letter raised inside
        // tonicPitchClassFromKeyName; both cases yield 0.
        val reference = try {
            referenceFrequencyHz(noteName, keySignature, a4Hz)
        } catch (_: IllegalArgumentException) {
            return 0.0
        }
        if (reference <= 0.0) return 0.0
        // This is 1200 × log2(measured / reference). For example, 445 Hz against 440 Hz gives
        // about +19.6 cents.
        return 1200.0 * ln(measuredHz / reference) / ln(2.0)
    }

    /**
     * @param key 調名（例: "G#", "Gb"）
     * @return ピッチクラス 0-11（C=0）
     */
    fun tonicPitchClassFromKeyName(key: String): Int {
        val basePart = when {
            // Only a '#' or lowercase 'b' second character is kept. So "Bb" keeps two characters,
            // while "Am" keeps just "A".
            key.length >= 2 && (key[1] == '#' || key[1] == 'b') -> key.take(2)
            else -> key.take(1)
        }
        return noteNameToPitchClass(basePart)
    }

    /**
     * 音名ベース（例: "C", "C#", "Db"）をピッチクラス 0-11（C=0）に変換する。
     * @param name 1〜2文字の音名ベース
     */
    fun noteNameToPitchClass(name: String): Int {
        val base = name.trim()
        // The letter is uppercased but the flat must be a lowercase 'b'. An empty name makes
        // first() throw NoSuchElementException rather than IllegalArgumentException.
        val first = base.first().uppercaseChar()
        val hasSharp = base.length >= 2 && base[1] == '#'
        val hasFlat = base.length >= 2 && base[1] == 'b'
        val sharpFlat = when {
            hasSharp -> base[1]
            hasFlat -> base[1]
            else -> null
        }
        val base7 = when (first) {
            'C' -> 0
            'D' -> 2
            'E' -> 4
            'F' -> 5
            'G' -> 7
            'A' -> 9
            'B' -> 11
            else -> throw IllegalArgumentException("Invalid note base: $name")
        }
        // Accidentals wrap mod 12: "B#" gives 0 and "Cb" gives 11.
        return when (sharpFlat) {
            '#' -> (base7 + 1) % 12
            'b' -> (base7 + 11) % 12
            else -> base7
        }
    }

    /**
     * "A4", "G#4", "Db5" などをMIDIノート番号に変換する。
     * @return 解析できない場合は null
     */
    fun parseNoteNameToMidi(noteName: String): Int? {
        val trimmed = noteName.trim()
        if (trimmed.isEmpty()) return null
        val first = trimmed[0]
        // Unlike noteNameToPitchClass, only an uppercase letter is accepted here, so the later
        // call cannot throw.
        if (first !in 'A'..'G') return null
        val accidentalPart = when {
            trimmed.length > 1 && (trimmed[1] == '#' || trimmed[1] == 'b') -> trimmed[1]
            else -> null
        }
        val octaveStart = when {
            trimmed.length > 1 && (trimmed[1] == '#' || trimmed[1] == 'b') -> 2
            else -> 1
        }
        // Whatever follows the letter and accidental must be an integer octave. Because "-1" is
        // accepted, "C-1" maps to MIDI 0.
        val octaveText = trimmed.substring(octaveStart).trim()
        val octave = octaveText.toIntOrNull() ?: return null
        val basePart = if (accidentalPart != null) "$first$accidentalPart" else "$first"
        val pc = noteNameToPitchClass(basePart)
        // Octave 4 starts at 60, so "C4" → 60 and "A4" → 69.
        return (octave + 1) * 12 + pc
    }

    private fun equalTemperamentFrequency(midiNote: Int, a4Hz: Double): Double {
        // MIDI 69 yields exactly a4Hz; each semitone multiplies by 2^(1/12).
        return a4Hz * 2.0.pow((midiNote - A4_MIDI) / 12.0)
    }

    /** noteMidi 以下で最も近いトニックのMIDIノート番号を返す。 */
    internal fun tonicMidiAtOrBelow(noteMidi: Int, tonicPc: Int): Int {
        // Example: E4 (64) with a G tonic (7) gives octave 5 and candidate 67, which is above 64,
        // so G3 (55) is returned.
        val octave = noteMidi / 12
        var tonicMidi = octave * 12 + tonicPc
        if (tonicMidi > noteMidi) {
            tonicMidi -= 12
        }
        return tonicMidi
    }
}
