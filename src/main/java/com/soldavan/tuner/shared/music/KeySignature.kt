package com.soldavan.tuner.shared.music

/**
 * Key signature using common names (C, G, D, etc. without suffix)
 */
data class KeySignature(
    val key: String,  // e.g., "C", "G", "D" for major; "A", "E", "B" for minor
    val mode: Mode,
    val sharps: List<String>,  // e.g., ["F#", "C#"]
    val flats: List<String>    // e.g., ["Bb", "Eb"]
)
