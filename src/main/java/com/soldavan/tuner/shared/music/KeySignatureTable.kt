/*
 * Holds fixed key-signature data as two lookup maps, one for each mode, plus a symmetric map of
 * enharmonic spellings. Callers use getKeySignature, which picks the map by mode and looks up the
 * key name exactly. Other code reads the enharmonic map directly; for example,
 * NoteNameLabelManager uses it to swap a note name for the spelling that appears in the signature.
 */
package com.soldavan.tuner.shared.music

/**
 * Each signature's accidental list grows by one in a fixed order, so a key with n sharps lists the
 * first n of F#, C#, G#, D#, A#, E#. Flat keys work the same way starting from Bb, and no entry
 * has both sharps and flats.
 */
object KeySignatureTable {
    
    // Major key signatures
    val MAJOR_KEY_SIGNATURES = mapOf(
        // Sharp keys (use sharps only)
        "C" to KeySignature("C", Mode.MAJOR, emptyList(), emptyList()),
        "G" to KeySignature("G", Mode.MAJOR, listOf("F#"), emptyList()),
        "D" to KeySignature("D", Mode.MAJOR, listOf("F#", "C#"), emptyList()),
        "A" to KeySignature("A", Mode.MAJOR, listOf("F#", "C#", "G#"), emptyList()),
        "E" to KeySignature("E", Mode.MAJOR, listOf("F#", "C#", "G#", "D#"), emptyList()),
        "B" to KeySignature("B", Mode.MAJOR, listOf("F#", "C#", "G#", "D#", "A#"), emptyList()),
        "F#" to KeySignature("F#", Mode.MAJOR, listOf("F#", "C#", "G#", "D#", "A#", "E#"), emptyList()),
        
        // Flat keys (use flats only)
        "F" to KeySignature("F", Mode.MAJOR, emptyList(), listOf("Bb")),
        "Bb" to KeySignature("Bb", Mode.MAJOR, emptyList(), listOf("Bb", "Eb")),
        "Eb" to KeySignature("Eb", Mode.MAJOR, emptyList(), listOf("Bb", "Eb", "Ab")),
        "Ab" to KeySignature("Ab", Mode.MAJOR, emptyList(), listOf("Bb", "Eb", "Ab", "Db")),
        "Db" to KeySignature("Db", Mode.MAJOR, emptyList(), listOf("Bb", "Eb", "Ab", "Db", "Gb")),
        "Gb" to KeySignature("Gb", Mode.MAJOR, emptyList(), listOf("Bb", "Eb", "Ab", "Db", "Gb", "Cb"))
    )
    
    // Minor key signatures
    val MINOR_KEY_SIGNATURES = mapOf(
        // Sharp keys
        "A" to KeySignature("A", Mode.MINOR, emptyList(), emptyList()),
        "E" to KeySignature("E", Mode.MINOR, listOf("F#"), emptyList()),
        "B" to KeySignature("B", Mode.MINOR, listOf("F#", "C#"), emptyList()),
        "F#" to KeySignature("F#", Mode.MINOR, listOf("F#", "C#", "G#"), emptyList()),
        "C#" to KeySignature("C#", Mode.MINOR, listOf("F#", "C#", "G#", "D#"), emptyList()),
        "G#" to KeySignature("G#", Mode.MINOR, listOf("F#", "C#", "G#", "D#", "A#"), emptyList()),
        
        // Flat keys
        "D" to KeySignature("D", Mode.MINOR, emptyList(), listOf("Bb")),
        "G" to KeySignature("G", Mode.MINOR, emptyList(), listOf("Bb", "Eb")),
        "C" to KeySignature("C", Mode.MINOR, emptyList(), listOf("Bb", "Eb", "Ab")),
        "F" to KeySignature("F", Mode.MINOR, emptyList(), listOf("Bb", "Eb", "Ab", "Db")),
        "Bb" to KeySignature("Bb", Mode.MINOR, emptyList(), listOf("Bb", "Eb", "Ab", "Db", "Gb"))
    )
    
    fun getKeySignature(key: String, mode: Mode): KeySignature {
        return when (mode) {
            // The lookup is exact and case-sensitive, and only one spelling of each key is listed,
            // so "Db" major is found but "C#" major throws.
            Mode.MAJOR -> MAJOR_KEY_SIGNATURES[key] ?: throw IllegalArgumentException("Unknown major key: $key")
            // The minor map has 11 keys: A, plus five sharp keys and five flat keys. So "Bb" minor
            // returns five flats, while "Eb" or "D#" minor throws.
            Mode.MINOR -> MINOR_KEY_SIGNATURES[key] ?: throw IllegalArgumentException("Unknown minor key: $key")
        }
    }
    
    // Enharmonic equivalents for key matching
    val ENHARMONIC_EQUIVALENTS = mapOf(
        "C#" to "Db",
        "Db" to "C#",
        "D#" to "Eb",
        "Eb" to "D#",
        "F#" to "Gb",
        "Gb" to "F#",
        "G#" to "Ab",
        "Ab" to "G#",
        "A#" to "Bb",
        "Bb" to "A#",
        // Naturals
        "B" to "Cb",
        "Cb" to "B",
        "E" to "Fb",
        "Fb" to "E"
    )
}
