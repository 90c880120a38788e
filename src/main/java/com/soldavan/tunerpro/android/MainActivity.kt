package com.soldavan.tunerpro.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.soldavan.tunerpro.android.ui.localization.LocalizationProvider
import com.soldavan.tunerpro.android.ui.screen.MainScreen
import com.soldavan.tunerpro.android.ui.theme.ViolinTunerTheme
import com.soldavan.tunerpro.android.ui.viewmodel.TunerViewModel

/**
 * 应用入口：在 ViolinTunerTheme 中以所选语言显示调音器主界面。
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ViolinTunerTheme {
                val viewModel: TunerViewModel = viewModel()
                val settings by viewModel.settings.collectAsState()
                // 语言变化时整个界面重新取词
                LocalizationProvider(settings.language) {
                    MainScreen(viewModel)
                }
            }
        }
    }
}
