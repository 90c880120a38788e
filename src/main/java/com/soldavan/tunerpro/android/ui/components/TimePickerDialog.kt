package com.soldavan.tunerpro.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.soldavan.tunerpro.android.ui.theme.textSecondary

/**
 * 时间选择器对话框的按钮内容。
 */
val dismissButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(text = "取消", color = textSecondary, fontSize = 16.sp)
}

/**
 * Confirm label is white while the dismiss label uses textSecondary; both stay at 16sp so the two
 * buttons match.
 */
val confirmButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(text = "确定", color = Color.White, fontSize = 16.sp)
}
