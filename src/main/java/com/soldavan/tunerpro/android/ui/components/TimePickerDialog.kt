/*
 * Shows a dialog where the user types minutes and seconds as digits and gets them back as integers
 * on confirm. TimePickerDialog keeps both values as text in remembered state. Each NumberField
 * strips non-digits before writing back, and the text is turned into Int only in the confirm
 * handler. Cancel and onDismissRequest both call onDismiss without reporting any values.
 */
package com.soldavan.tunerpro.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soldavan.tunerpro.android.ui.theme.BackgroundCard
import com.soldavan.tunerpro.android.ui.theme.TextSecondary

/**
 * 时间选择器对话框的按钮内容。
 */
val dismissButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(text = "取消", color = TextSecondary, fontSize = 16.sp)
}

/**
 * Confirm label is white while the dismiss label uses TextSecondary; both stay at 16sp so the two
 * buttons match.
 */
val confirmButtonContent: @Composable (RowScope.() -> Unit) = {
    Text(text = "确定", color = Color.White, fontSize = 16.sp)
}

/**
 * 输入分、秒以定位回放；空白或非数字的输入按 0 处理。
 */
@Composable
fun TimePickerDialog(
    initialMinutes: Int,
    initialSeconds: Int,
    onDismiss: () -> Unit,
    onConfirm: (minutes: Int, seconds: Int) -> Unit,
) {
    // This is set only once, because remember has no key. A new initialMinutes passed in while the
    // dialog stays open does not reset the field.
    var minutes by remember { mutableStateOf(initialMinutes.toString()) }
    var seconds by remember { mutableStateOf(initialSeconds.toString()) }
    // onDismissRequest fires on a back press or a tap outside the dialog, so those paths act like
    // Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = BackgroundCard,
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each callback stores text that is already digits only. A digit string too large
                // for Int, such as 99999999999, makes toIntOrNull return null, so confirm reports
                // 0.
                NumberField(minutes, "分") { minutes = it }
                NumberField(seconds, "秒") { seconds = it }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissButtonContent) },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(minutes.toIntOrNull() ?: 0, seconds.toIntOrNull() ?: 0) },
                content = confirmButtonContent,
            )
        },
    )
}

/** 只接受数字的输入框。 */
@Composable
private fun NumberField(value: String, label: String, onValueChange: (String) -> Unit) {
    // The Number keyboard is only a hint, so the filter is what cuts pasted text like "1a2" down
    // to "12" in state.
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter(Char::isDigit)) },
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(96.dp),
    )
}
