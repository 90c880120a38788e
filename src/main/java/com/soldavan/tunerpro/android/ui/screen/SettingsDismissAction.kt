/*
 * Restores draftSettingsState to the settings given at construction, dropping draft edits, then
 * calls onDismiss; it fits anywhere a () -> Unit callback does.
 */
package com.soldavan.tunerpro.android.ui.screen

import androidx.compose.runtime.MutableState

import com.soldavan.tunerpro.android.ui.viewmodel.TunerSettings

internal class SettingsDismissAction(
    private val initialSettings: TunerSettings,
    private val onDismiss: () -> Unit,
    private val draftSettingsState: MutableState<TunerSettings>,
) : () -> Unit {
    override fun invoke() {
        draftSettingsState.value = initialSettings
        onDismiss()
    }
}
