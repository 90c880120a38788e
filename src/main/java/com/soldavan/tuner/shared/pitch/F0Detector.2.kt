package com.soldavan.tuner.shared.pitch

import kotlin.math.abs

// ─── helpers ─────────────────────────────────────────────────────────────────

fun insertPeak(peaks: Peak, idx: Int, k: Int, freq: Double, mag: Double): Peak {
    val result = Peak()
    var inserted = false
    // Keeps entries ordered by k and builds a new Peak, leaving the input lists unchanged.
    for (i in peaks.k.indices) {
        if (k <= peaks.k[i] && !inserted) {
            if (!inserted && k < peaks.k[i]) {
                result.idx.add(idx); result.k.add(k)
                result.freq.add(freq); result.mag.add(mag)
                result.idx.add(peaks.idx[i]); result.k.add(peaks.k[i])
                result.freq.add(peaks.freq[i]); result.mag.add(peaks.mag[i])
                inserted = true
            }
        } else {
            result.idx.add(peaks.idx[i]); result.k.add(peaks.k[i])
            result.freq.add(peaks.freq[i]); result.mag.add(peaks.mag[i])
        }
    }
    if (!inserted) {
        result.idx.add(idx); result.k.add(k)
        result.freq.add(freq); result.mag.add(mag)
    }
    return result
}

// ─── 3:4:5 phantom removal ───────────────────────────────────────────────────

private fun isInHarmony345(f1: Double, f2: Double): Boolean {
    // Tolerance is 2% of f1. For example, f1 = 200 and f2 = 250 match because 250 * 4 / 5 = 200.
    if (abs(f1 - f2 * 4.0 / 5.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 5.0 / 4.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 2.0 / 3.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 3.0 / 2.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 3.0 / 4.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 4.0 / 3.0) / f1 < 0.02) return true
    return false
}

/**
 * Returns the peaks that are kept. Peak i is dropped when some other peak with more than 6 entries
 * sits at a 4:5, 2:3 or 3:4 ratio to it and shares all but at most 2 of i's bins.
 */
internal fun removePhantomPeak345(peaks: List<Peak>): List<Peak> {
    if (peaks.size < 2) return peaks
    val toRemove = ArrayList<Peak>()
    for (i in peaks.indices) {
        var doRemove = false
        for (j in peaks.indices) {
            if (j == i) continue
            if (peaks[i].idx.size > 4 && peaks[j].idx.size > 6) {
                if (isInHarmony345(peaks[i].freq[0], peaks[j].freq[0])) {
                    val int_ = peaks[i].idx.toSet() - peaks[j].idx.toSet()
                    if (int_.size <= 2) doRemove = true
                }
            }
        }
        if (!doRemove) toRemove.add(peaks[i])
    }
    return toRemove
}

// ─── 1:3 phantom removal ────────────────────────────────────────────────────

internal fun removePhantomPeak13(peaks: MutableList<Peak>): MutableList<Peak> {
    val iter = peaks.iterator()
    val toAdd = ArrayList<Peak>()
    while (iter.hasNext()) {
        val peak = iter.next()
        // Only peaks whose first entry has a negative bin or zero magnitude are handled here.
        if (peak.idx[0] >= 0 && peak.mag[0] != 0.0) continue
        if (peak.idx.size < 5 || !peak.k.contains(2) || !peak.k.contains(3) ||
            !peak.k.contains(6) || !peak.k.contains(9)) continue
        if (!(peak.mag[1] / peak.mag[2] < 0.4)) continue

        var nonMult = 0.0; var mult = 0.0
        for (i in 1 until peak.idx.size) {
            if (peak.k[i] <= 12) {
                if (peak.k[i] % 3 == 0) mult += peak.mag[i] else nonMult += peak.mag[i]
            }
        }
        // Among partials up to k = 12, non-multiples of 3 must carry under 30% of the magnitude of
        // the multiples. If so, the peak is rebuilt an octave-and-a-fifth up, so k = 3, 6, 9
        // become 1, 2, 3.
        if (nonMult / mult < 0.3) {
            val newPeak = Peak()
            for (i in 1 until peak.idx.size) {
                if (peak.k[i] % 3 == 0) {
                    newPeak.idx.add(peak.idx[i]); newPeak.k.add(peak.k[i] / 3)
                    newPeak.freq.add(peak.freq[i]); newPeak.mag.add(peak.mag[i])
                }
            }
            iter.remove()
            toAdd.add(newPeak)
        }
    }
    // Rebuilt peaks are appended after the loop, so this pass never re-examines them.
    peaks.addAll(toAdd)
    return peaks
}

// ─── 1:3:9 phantom removal ──────────────────────────────────────────────────

internal fun removePhantomF0139(f0s: MutableList<Peak>): MutableList<Peak> {
    val iter = f0s.iterator()
    val toAdd = ArrayList<Peak>()
    while (iter.hasNext()) {
        val peak = iter.next()
        if (peak.freq[0] > 400.0) continue
        if (peak.idx.size < 5) continue
        if (peak.k.last() % 3 != 0) continue

        var phantomMag = 0.0; var realMag = 0.0
        val phantomInds = ArrayList<Int>()
        var nonMult = 0; var mult = 0
        val tryFix: Boolean
        var startFrom = 1
        for (i in 1 until peak.idx.size) {
            if (peak.k[i] % 3 == 0) { realMag += peak.mag[i]; mult++ }
            else { phantomMag += peak.mag[i]; nonMult++; phantomInds.add(peak.idx[i]) }
        }
        tryFix = phantomMag / realMag < 0.3
        if (tryFix || (mult - nonMult >= 5 && nonMult <= 2)) {
            startFrom = 1
        } else if (mult - nonMult >= 4 && nonMult == 2 && !peak.k.contains(2)) {
            // phantom check vs other f0s
            val others = f0s.filter { it.freq[0] != peak.freq[0] }
            val allOtherInds = others.flatMap { it.idx }.toSet()
            val match = phantomInds.count { it in allOtherInds }
            if (match >= 2) { startFrom = 1 } else continue
        } else continue

        val newPeak = Peak()
        for (i in startFrom until peak.idx.size) {
            if (peak.k[i] % 3 == 0) {
                newPeak.idx.add(peak.idx[i]); newPeak.k.add(peak.k[i] / 3)
                newPeak.freq.add(peak.freq[i]); newPeak.mag.add(peak.mag[i])
            }
        }
        iter.remove()
        toAdd.add(newPeak)
    }
    f0s.addAll(toAdd)
    return f0s
}
