package com.soldavan.tuner.shared.pitch

/**
 * F0 candidate built by [F0Detector.findF0s]: per harmonic entry its peak index ([idx], negative
 * when read from the spectrum instead of the peak list), harmonic number [k], frequency and
 * magnitude. Candidates compare by their summed magnitude, so the strongest sorts last.
 */
class Peak : Comparable<Peak> {
    val idx = mutableListOf<Int>()
    val k = mutableListOf<Int>()
    val freq = mutableListOf<Double>()
    val mag = mutableListOf<Double>()

    override fun compareTo(other: Peak): Int = mag.sum().compareTo(other.mag.sum())
}
