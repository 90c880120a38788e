/*
 * Shared text tokens: a no-note placeholder and prefixes for unknown-key errors.
 */
package com.soldavan.tuner.shared.i18n

/**
 * 共通テキストトークン。
 */
object SharedTextTokens {
    const val NO_NOTE_PLACEHOLDER = "--"
    const val ERROR_UNKNOWN_MINOR_KEY_PREFIX = "Unknown minor key: "
    const val ERROR_UNKNOWN_MAJOR_KEY_PREFIX = "Unknown major key: "
}
