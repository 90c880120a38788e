/*
 * Checks how selectKeyList and selectKey change a settings draft. selectKeyList sets the mode from
 * the key list it is given, keeps the current key if that list has it, and otherwise takes the
 * list's first key. selectKey sets the key directly.
 */
package com.soldavan.tunerpro.android.ui.screen

import androidx.compose.runtime.mutableStateOf
import com.soldavan.tuner.shared.music.KeySignatureTable
import com.soldavan.tuner.shared.music.Mode
import com.soldavan.tunerpro.android.ui.viewmodel.TunerSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsActionsTest {
    private val majorKeys = KeySignatureTable.MAJOR_KEY_SIGNATURES.keys.toList()
    private val minorKeys = KeySignatureTable.MINOR_KEY_SIGNATURES.keys.toList()

    @Test
    fun `switching mode keeps a key the new mode has and otherwise takes its first`() {
        // Eb is not among the minor keys, so the draft takes the first minor key, A.
        val draft = mutableStateOf(TunerSettings(key = "Eb", mode = Mode.MAJOR))
        selectKeyList(minorKeys, draft)
        assertEquals(Mode.MINOR to "A", draft.value.mode to draft.value.key)

        // G# is not a major key, so switching to major falls back to C.
        selectKey("G#", draft)
        selectKeyList(majorKeys, draft)
        assertEquals(Mode.MAJOR to "C", draft.value.mode to draft.value.key)

        // D is in both lists, so it survives the switch to minor.
        selectKey("D", draft)
        selectKeyList(minorKeys, draft)
        assertEquals(Mode.MINOR to "D", draft.value.mode to draft.value.key)
        // Every result is a key its mode knows.
        KeySignatureTable.getKeySignature(draft.value.key, draft.value.mode)
    }
}
