/*
 * Defines seven setting constants; their declaration order sets each ordinal.
 */
package com.soldavan.tunerpro.android.ui.screen

enum class SettingItem { PITCH_STANDARD, TONALITY, TEMPERAMENT, VOLUME_THRESHOLD, AUTO_STOP_SILENCE_THRESHOLD, LANGUAGE, PRO_MODE }
