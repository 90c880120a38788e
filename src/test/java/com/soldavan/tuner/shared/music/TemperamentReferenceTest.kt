/*
 * Checks TemperamentReference against the key's tonic: just intonation and Pythagorean references
 * are built from the tonic of the given KeySignatureTable key and A4. Equal temperament ignores
 * the key. deviationCents gives 0 for a note name it cannot read, while referenceFrequencyHz
 * throws for the same name. The file also checks that the key table refuses keys a mode lacks, and
 * that NoteNameLabelManager names a slightly flat pitch after the nearest note.
 */
package com.soldavan.tuner.shared.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TemperamentReferenceTest {
    /**
     * A major and D major give the two tonics used below, A and D.
     */
    private val aMajor = KeySignatureTable.getKeySignature("A", Mode.MAJOR)
    private val dMajor = KeySignatureTable.getKeySignature("D", Mode.MAJOR)

    @Test
    fun `just and Pythagorean references follow the key's tonic`() {
        // C#5 is the major third above tonic A4, so its just reference is 440 × 5/4 = 550 Hz
        // exactly.
        assertEquals(550.0, TemperamentReference.referenceFrequencyHz("C#5", aMajor, 440.0, TemperamentKind.JUST_INTONATION), 1e-9)
        // The tonic D4 stays equal-tempered (440 × 2^(-7/12) ≈ 293.665 Hz), and A is its
        // Pythagorean fifth: 293.665 × 3/2 ≈ 440.497, so A4 sits about half a hertz above 440.
        assertEquals(440.50, TemperamentReference.referenceFrequencyHz("A4", dMajor, 440.0, TemperamentKind.PYTHAGOREAN), 0.005)
        // Equal-tempered C#5 measured against just C#5 is about 13.7 cents sharp.
        assertEquals(13.7, TemperamentReference.deviationCents(554.37, "C#5", aMajor, 440.0, TemperamentKind.JUST_INTONATION), 0.1)
        // Equal temperament ignores the key and measures against the nearest note.
        assertEquals(0.0, TemperamentReference.deviationCents(554.365, "C#5", aMajor, 440.0, TemperamentKind.EQUAL_TEMPERAMENT), 0.01)
        // In a minor key the just sixth and seventh are 8/5 and 9/5 above the tonic.
        val aMinor = KeySignatureTable.getKeySignature("A", Mode.MINOR)
        // F5 is 8/5 above A4: 440 × 1.6 = 704 Hz.
        assertEquals(704.0, TemperamentReference.referenceFrequencyHz("F5", aMinor, 440.0, TemperamentKind.JUST_INTONATION), 1e-9)
        // G5 is 9/5 above A4: 440 × 1.8 = 792 Hz.
        assertEquals(792.0, TemperamentReference.referenceFrequencyHz("G5", aMinor, 440.0, TemperamentKind.JUST_INTONATION), 1e-9)
    }

    @Test
    fun `a pitch a few cents flat is named after the nearest note`() {
        // 439 Hz is about 3.9 cents below 440, closer to A4 than to G#4, so it is labelled A4.
        assertEquals("A4", NoteNameLabelManager(440.0).getNoteNameForKey(439.0, aMajor))
    }

    @Test
    fun `an unparsable note name gives no deviation but no reference either`() {
        // "H4" is not a note name the parser reads, and the deviation falls back to exactly 0.
        assertEquals(0.0, TemperamentReference.deviationCents(440.0, "H4", aMajor, 440.0, TemperamentKind.JUST_INTONATION), 0.0)
        // A name with no octave also gives 0 rather than an error.
        assertEquals(0.0, TemperamentReference.deviationCents(440.0, "A", aMajor, 440.0, TemperamentKind.PYTHAGOREAN), 0.0)
        // For the same unreadable name, the reference frequency throws instead of returning a
        // value, whatever the temperament.
        assertThrows(IllegalArgumentException::class.java) {
            TemperamentReference.referenceFrequencyHz("H4", aMajor, 440.0, TemperamentKind.EQUAL_TEMPERAMENT)
        }
    }

    @Test
    fun `a key its mode lacks is refused`() {
        // C# is not in the major table and Db is not in the minor one, so both lookups throw.
        assertThrows(IllegalArgumentException::class.java) { KeySignatureTable.getKeySignature("C#", Mode.MAJOR) }
        assertThrows(IllegalArgumentException::class.java) { KeySignatureTable.getKeySignature("Db", Mode.MINOR) }
    }
}
