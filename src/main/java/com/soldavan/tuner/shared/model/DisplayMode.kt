package com.soldavan.tuner.shared.model

/**
 * 表示モードを定義する列挙型
 */
enum class DisplayMode {
    /**
     * Adding a mode means updating every exhaustive when over this enum.
     */
    NORMAL,           // 通常表示
    PITCH_MAGNIFIER  // Pitch Magnifier表示
}
