/*
 * Returns a column-scoped composable that lists each SettingItem entry as a tappable row with its
 * title, its draft value text and an arrow. Expansion is shared through activeSettingState, which
 * holds one item or null. Tapping a closed row makes it the active item and collapses whichever
 * row was open. Tapping the open row clears the state to null. Value text comes from
 * itemValueText, which is given the draft state.
 */
package com.soldavan.tunerpro.android.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.soldavan.tunerpro.android.ui.theme.TextPrimary
import com.soldavan.tunerpro.android.ui.theme.TextSecondary
import com.soldavan.tunerpro.android.ui.viewmodel.TunerSettings

/**
 * The result is a ColumnScope lambda, so nothing is drawn until a caller invokes it inside a
 * Column.
 */
internal fun SettingsCardContent(
    uiText: UiText,
    draftSettingsState: MutableState<TunerSettings>,
    activeSettingState: MutableState<SettingItem?>,
): @Composable ColumnScope.() -> Unit = {
    run {
        // fillMaxSize takes all the space the parent column offers, and the lazy list composes
        // only the rows in view.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Rows follow the declaration order of SettingItem entries; since activeSettingState
            // holds a single value, at most one row has expanded set to true.
            items(items = SettingItem.entries) { item ->
                val expanded = activeSettingState.value == item
                // Tapping a row expands it, or collapses it when already expanded.
                val onClick = remember(expanded, item) {
                    { activeSettingState.value = if (expanded) null else item }
                }
                // clickable comes before padding, so the padded area is part of the tap target.
                val rowModifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 6.dp, vertical = 7.dp)
                Row(
                    modifier = rowModifier,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column the width left over after the icon, which
                    // keeps the arrow at the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = settingTitle(item, uiText), color = TextPrimary, fontSize = 12.sp)
                        Text(text = itemValueText(uiText, draftSettingsState, item), color = TextSecondary, fontSize = 10.sp)
                    }
                    // A down arrow marks the open row and a right arrow marks the others; the null
                    // contentDescription makes accessibility services skip the icon.
                    Icon(
                        imageVector = if (expanded) {
                            Icons.Filled.KeyboardArrowDown
                        } else {
                            Icons.Filled.KeyboardArrowRight
                        },
                        contentDescription = null,
                        tint = TextSecondary,
                    )
                }
                // A divider is drawn after every row, including the last one.
                HorizontalDivider(
                    color = Color(0xFF4A4A4A),
                    thickness = 0.8.dp,
                )
            }
        }
    }
}
