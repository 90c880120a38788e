package com.soldavan.tunerpro.android.ui.theme

import androidx.compose.material3.Typography

val ViolinTunerTypography = Typography()
