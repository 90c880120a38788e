package com.soldavan.tuner.shared.music

import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

class NoteNameLabelManager(private val referenceFrequency: Double = 440.0) {
    
    private val NOTE_NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val A4_MIDI = 69
    
    // Main function to get note name for display with proper key signature handling
    fun getNoteNameForKey(frequency: Double, keySignature: KeySignature): String {
        // Rounds to the nearest note: with reference 440, 439 Hz gives 68.96, so A.
        val midiNote = frequencyToMidi(frequency)
        val naturalNoteName = midiToNoteName(midiNote)
        // MIDI 60 gives 60 / 12 - 1 = 4, so C4.
        val octave = midiNote / 12 - 1
        
        // Check if this natural note is in the key signature
        val baseName = if (naturalNoteName in keySignature.sharps || 
            naturalNoteName in keySignature.flats) {
            // Already correct - use as is
            naturalNoteName
        } else {
            // Need to use enharmonic equivalent
            KeySignatureTable.ENHARMONIC_EQUIVALENTS[naturalNoteName]?.let { equiv ->
                if (equiv in keySignature.sharps || equiv in keySignature.flats) {
                    // A spelling is swapped only when the signature lists it. For example, A#
                    // becomes Bb in F major.
                    equiv
                } else {
                    naturalNoteName
                }
            } ?: naturalNoteName
        }
        
        return "$baseName$octave"
    }
    
    private fun frequencyToMidi(frequency: Double): Int {
        // MIDI = A4_MIDI + 12 * log2(f / refFreq)
        return (A4_MIDI + 12 * ln(frequency / referenceFrequency) / ln(2.0)).roundToInt()
    }
    
    private fun midiToNoteName(midiNote: Int): String {
        return NOTE_NAMES[midiNote % 12]
    }
    
    fun centsToFrequency(centsDeviation: Double): Double {
        return referenceFrequency * 2.0.pow(centsDeviation / 1200.0)
    }
    
    fun getFrequencyForNote(noteName: String): Double {
        // Extract note and octave
        val baseName = noteName.replace(Regex("\\d+"), "")
        // NOTE_NAMES holds sharps only, so a flat name like "Bb4" passes this split but fails the
        // lookup below and throws.
        val octave = noteName.replace(Regex("[A-G#b]+"), "").toInt()
        
        // Find the semitone offset from C
        val noteIndex = NOTE_NAMES.indexOf(baseName)
        if (noteIndex == -1) throw IllegalArgumentException("Invalid note name: $noteName")
        
        // Calculate MIDI note number
        val midiNote = noteIndex + (octave + 1) * 12
        
        // Calculate frequency relative to A4
        return referenceFrequency * 2.0.pow((midiNote - A4_MIDI) / 12.0)
    }
}
