/*
 * Holds one top-level composable lambda that draws the standard bottom-sheet drag handle, created
 * once and shared.
 */
package com.soldavan.tunerpro.android.ui.screen

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable

/**
 * Opt-in is needed because this Material 3 bottom-sheet API is experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val settingsSheetDragHandle = @Composable {
    BottomSheetDefaults.DragHandle()
}
