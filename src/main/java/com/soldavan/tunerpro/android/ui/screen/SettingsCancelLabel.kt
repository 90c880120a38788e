/*
 * Builds a row-scoped composable lambda that shows the cancel text from uiText at 11 sp.
 */
package com.soldavan.tunerpro.android.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal fun SettingsCancelLabel(
    uiText: UiText,
): @Composable RowScope.() -> Unit = {
    Text(text = uiText.cancel, fontSize = 11.sp)
}
