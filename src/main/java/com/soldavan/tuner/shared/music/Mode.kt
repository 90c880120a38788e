/*
 * Chooses between the major and minor key tables and scale ratios.
 */
package com.soldavan.tuner.shared.music

enum class Mode {
    MAJOR, MINOR
}
