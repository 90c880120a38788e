/*
 * Gives Compose code a Context whose resources follow the chosen AppLanguage rather than the
 * device locale. LocalizationProvider builds that context and publishes it through
 * LocalLocalizedContext, and localizedString reads it. So localizedString works only inside a
 * LocalizationProvider; anywhere else the default factory throws.
 */
package com.soldavan.tunerpro.android.ui.localization

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.soldavan.tunerpro.android.ui.viewmodel.AppLanguage
import java.util.Locale

/**
 * This is a static local, so providing a new context recomposes the whole content, which suits a
 * value that changes only with the language.
 */
val LocalLocalizedContext = staticCompositionLocalOf<Context> {
    error("LocalLocalizedContext is not provided")
}

@Composable
fun LocalizationProvider(
    language: AppLanguage,
    content: @Composable () -> Unit
) {
    val baseContext = LocalContext.current
    // This is rebuilt only when the language or the base context changes, not on every
    // recomposition.
    val localizedContext = remember(language, baseContext) {
        // English for EN_US, Simplified Chinese for every other language
        val locale = if (language == AppLanguage.EN_US) Locale.ENGLISH else Locale.SIMPLIFIED_CHINESE
        // Copying the configuration leaves the base context's own configuration unchanged.
        val configuration = Configuration(baseContext.resources.configuration)
        configuration.setLocale(locale)
        baseContext.createConfigurationContext(configuration)
    }
    CompositionLocalProvider(LocalLocalizedContext provides localizedContext) {
        content()
    }
}

@Composable
fun localizedString(resId: Int, vararg formatArgs: Any): String {
    val context = LocalLocalizedContext.current
    return context.getString(resId, *formatArgs)
}
