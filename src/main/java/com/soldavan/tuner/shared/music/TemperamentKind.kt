package com.soldavan.tuner.shared.music

/** Tuning reference used for the deviation in cents. */
enum class TemperamentKind {
    /**
     * Only this kind ignores the key signature when TemperamentReference computes a deviation.
     */
    EQUAL_TEMPERAMENT,
    JUST_INTONATION,
    PYTHAGOREAN,
}
