/*
 * Picks fundamental frequencies out of a list of spectral peaks by testing each strong enough peak
 * as a fundamental, or as a second harmonic when the spectrum has energy at half its frequency,
 * and collecting later peaks that sit near integer multiples of it. Each candidate is held in a
 * Peak whose idx, k, freq and mag lists run in parallel, with a negative idx marking an entry read
 * straight from the full spectrum through getMagAtFreq rather than taken from the peak list.
 * findF0s then reshapes candidates through a chain of even/odd and multiple-of-three magnitude
 * tests that may halve or divide k, rejects overlaps through denoise and a shared list of used
 * frequencies, and finally runs the survivors through removePhantomPeak345, removePhantomPeak13
 * and removePhantomF0139 before sorting.
 */
package com.soldavan.tuner.shared.pitch

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Логика B (findF0s).
 * Найти пики в магнитной частотной диаграмме, которые потенциально являются первыми гармониками (F0).
 * Для каждого кандидата проверяется, лежат ли последующие пики вблизи кратных базовой частоты
 * (peak_freq_x, 2*peak_freq_x, 3*peak_freq_x, 4 * peak_freq_x, ...).
 */
class F0Detector {
    /**
     * @param freq 1D array, частоты пиков в Гц
     * @param mag 1D array, магнитуда пика
     */
    fun findF0s(
        freq: DoubleArray,
        mag: DoubleArray,
        fmin: Double = 150.0,
        fmax: Double = 3000.0,
        // Частотная ось и магнитуда, по которым определяется магнитуда на заданной частоте
        freqAxis: DoubleArray? = null,
        magAxis: DoubleArray? = null,
        dt: Int = -1
    ): List<Peak> {
        // freq and mag are read as parallel arrays; start peaks are scanned upward and accepted
        // candidates are collected here in the order found, before the overlap filter and phantom
        // passes at the end reshape them.
        val listF0 = mutableListOf<Peak>()
        // Holds every frequency of every accepted candidate, synthetic ones included; a later
        // start peak whose frequency exactly equals one of them is skipped.
        val usedFreq = mutableListOf<Double>()

        var i = 0
        // n is size - 1, so the last peak is never tried as a start candidate and can only join as
        // a harmonic of an earlier one; with a single peak the loop does not run at all.
        val n = freq.size - 1

        while (i < n) {
            // Start peaks below fmin, weaker than THRESHOLD_F0_1ST_PEAK or already claimed by an
            // accepted F0 (exact Double equality) are passed over.
            if (freq[i] < fmin || mag[i] < THRESHOLD_F0_1ST_PEAK || usedFreq.contains(freq[i])) {
                i += 1
                continue
            }

            // The scan stops at the first peak above fmax, so fmax acts as an upper range cut only
            // when freq is in ascending order.
            if (freq[i] > fmax) {
                break
            }

            var peak = Peak()
            val peakFreqBase = freq[i]
            val peakFreqX = peakFreqBase / 2.0
            var newPeakFreqX = peakFreqX

            // Проверка начала октавы (Octave Jump)
            val (_, currentPeakMag) = getMagAtFreq(peakFreqX, freqAxis, magAxis)
            // s selects the mode: 2 tests freq[i] as the fundamental; 3 takes freq[i] as the
            // second harmonic of a fundamental at half its frequency. Without freqAxis or magAxis,
            // currentPeakMag is 0 and s is always 2.
            var s = 2

            // Each band has its own threshold on the magnitude at the half frequency: over 1010 up
            // to 1500 Hz it must exceed 2, over 700 up to 1010 exceed 1, over 500 up to 650 exceed
            // 0.2, over 380 up to 500 exceed 1/7. Bases of 380 Hz or less, between 650 and 700 Hz,
            // or 1500 Hz and above always get s = 2.
            if (
                (MAX_FREQ_OF_LOSS_HALF_F0_PEAK > peakFreqBase && peakFreqBase > 1010.0 && 2 < currentPeakMag) ||
                (1010.0 >= peakFreqBase && peakFreqBase > 700 && 1 < currentPeakMag) ||
                (650.0 >= peakFreqBase && peakFreqBase > 500.0 && 0.2 < currentPeakMag) ||
                (500.0 >= peakFreqBase && peakFreqBase > 380 && 1.0 / 7.0 < currentPeakMag)
            ) {
                s = 3
                newPeakFreqX = peakFreqX
            } else {
                s = 2
                newPeakFreqX = peakFreqBase
            }

            // The fundamental that harmonics are matched against; in s = 2 mode it is re-estimated
            // after the first match.
            var testFreq = newPeakFreqX
            for (j in i + 1 until freq.size) {
                // For s = 2 peaks under 1.9 times the base are skipped; for s = 3 peaks under 2.9
                // times the half frequency, that is under 1.45 times the base, since the base is
                // already harmonic 2.
                if (freq[j] < (s - 0.1) * testFreq) {
                    continue
                }

                // l starts at floor(freq[j] / testFreq), so l * testFreq is at most freq[j] and
                // the first deviation is zero or negative; raising l makes it positive, and the
                // first value at or over the threshold ends the search for this j.
                for (l in (freq[j] / testFreq).toInt() until 50) {
                    // Relative offset of freq[j] from harmonic l, scaled by the square root of l
                    // so higher harmonics get a tighter tolerance. Example: testFreq 200, freq[j]
                    // 605, l = 3 gives (600 - 605) / 600 * 1.732, about -0.014, a match; l = 4
                    // gives (800 - 605) / 800 * 2, about 0.49, which stops the loop.
                    val harmonicDeviation = (l * testFreq - freq[j]) / (l * testFreq) * l.toDouble().pow(0.5)

                    if (harmonicDeviation >= THRESHOLD_OVERTONE_SHIFT) {
                        // Fallback when nothing has matched yet and the start peak is over 40: if
                        // freq[j] overshot past harmonic 4 in s = 3 mode, the spectrum at four
                        // times the half frequency is read and, if above 0.5, recorded as k 4 with
                        // idx -j, next to a k 1 half-frequency entry of magnitude 0.
                        if (l > 4 && s == 3 && peak.idx.isEmpty() && mag[i] > 40) {
                            val peakFreqX2 = 4.0 * testFreq
                            val (_, peakMagX) = getMagAtFreq(peakFreqX2, freqAxis, magAxis)
                            if (peakMagX > 0.5) {
                                peak.idx.add(-i)
                                peak.k.add(1)
                                peak.freq.add(testFreq)
                                peak.mag.add(0.0)

                                peak.idx.add(i)
                                peak.k.add(2)
                                peak.freq.add(freq[i])
                                peak.mag.add(mag[i])

                                peak.idx.add(-j)
                                peak.k.add(4)
                                peak.freq.add(peakFreqX2)
                                peak.mag.add(peakMagX)
                            }
                        } else if (l > 2 && s == 2 && peak.idx.isEmpty() && mag[i] > 40) {
                            val peakFreqX2 = 2.0 * testFreq
                            val (_, peakMagX) = getMagAtFreq(peakFreqX2, freqAxis, magAxis)
                            if (peakMagX > 0.5) {
                                peak.idx.add(i)
                                peak.k.add(1)
                                peak.freq.add(freq[i])
                                peak.mag.add(mag[i])

                                peak.idx.add(-j)
                                peak.k.add(2)
                                peak.freq.add(peakFreqX2)
                                peak.mag.add(peakMagX)
                            }
                        }
                        break
                    }

                    // The first match also writes the leading entries, so k 1 is entry 0 and, in s
                    // = 3 mode, the start peak is entry 1 with k 2.
                    if (abs(harmonicDeviation) < THRESHOLD_OVERTONE_SHIFT) {
                        if (s == 3 && peak.idx.isEmpty()) {
                            peak.idx.add(-i)
                            peak.k.add(1)
                            peak.freq.add(testFreq)
                            // The half-frequency fundamental has no listed peak, so its magnitude
                            // is the spectrum reading and its idx is -i.
                            peak.mag.add(currentPeakMag)

                            peak.idx.add(i)
                            peak.k.add(2)
                            peak.freq.add(freq[i])
                            peak.mag.add(mag[i])

                            peak.idx.add(j)
                            peak.k.add(l)
                            peak.freq.add(freq[j])
                            peak.mag.add(mag[j])
                        } else if (s == 2 && peak.idx.isEmpty()) {
                            peak.idx.add(i)
                            peak.k.add(1)
                            peak.freq.add(freq[i])
                            peak.mag.add(mag[i])

                            peak.idx.add(j)
                            peak.k.add(l)
                            peak.freq.add(freq[j])
                            peak.mag.add(mag[j])
                            // Уточнение базовой частоты по найденной гармонике
                            testFreq = freq[j] / l
                        } else {
                            // Later matches are appended; because the l loop keeps going after a
                            // match, a j can be recorded under more than one l while each stays
                            // within the tolerance.
                            peak.idx.add(j)
                            peak.k.add(l)
                            peak.freq.add(freq[j])
                            peak.mag.add(mag[j])
                        }
                    }
                }
            }

            // Сбор F0
            if (peak.idx.isNotEmpty()) {
                // In s = 2 mode a candidate of exactly three entries without a second harmonic,
                // such as k 1, 3, 5, is dropped.
                if (s == 2 && peak.idx.size > 2 && peak.idx.size < 4 && !peak.k.contains(2)) {
                    i += 1
                    continue
                }

                // Single-entry s = 2 and two-entry s = 3 candidates with a start peak over 20 are
                // kept after denoise, the latter cut to the start peak alone. Otherwise a
                // candidate goes on only in s = 3 mode or with k 2, 3 or 4, and not as an s = 3
                // candidate whose start peak is under 20 with no k from 3 to 6.
                if (s == 2 && peak.idx.size == 1 && peak.mag[0] > 20) {
                    val peakDenoise = denoise(peak, usedFreq)
                    if (peakDenoise?.idx?.isNotEmpty() == true) {
                        listF0.add(peakDenoise)
                        usedFreq.addAll(peakDenoise.freq)
                    }
                } else if (s == 3 && peak.idx.size == 2 && peak.mag[1] > 20) {
                    val peak1 = Peak()
                    peak1.idx.add(peak.idx[1])
                    peak1.k.add(peak.k[1])
                    peak1.freq.add(peak.freq[1])
                    peak1.mag.add(peak.mag[1])
                    val peakDenoise = denoise(peak1, usedFreq)
                    if (peakDenoise?.idx?.isNotEmpty() == true) {
                        listF0.add(peakDenoise)
                        usedFreq.addAll(peakDenoise.freq)
                    }
                } else if (
                    (s != 2 || peak.k.contains(2) || peak.k.contains(3) || peak.k.contains(4)) &&
                    !(s == 3 && peak.k.contains(2) && peak.mag[1] < 20 && !peak.k.contains(3) && !peak.k.contains(4) && !peak.k.contains(5) && !peak.k.contains(6))
                ) {
                    // With a weak fundamental entry (under 8), at least three entries and not both
                    // k 3 and 5, strong even-k dominance moves the candidate up an octave: even
                    // entries kept, k halved, s = 2. Example: k 1, 2, 4, 6 with mags 5, 30, 20, 10
                    // gives evens 60 against odds 5, ratio 12 with one odd entry, so the result is
                    // k 1, 2, 3.
                    if (peak.mag[0] < 8 && peak.idx.size >= 3 && !(peak.k.contains(3) && peak.k.contains(5))) {
                        val mags = doubleArrayOf(0.0, 0.0)
                        val count = intArrayOf(0, 0)
                        for (entry in peak.idx.indices) {
                            if (peak.k[entry] % 2 == 0) {
                                mags[0] += peak.mag[entry]
                                count[0] += 1
                            } else {
                                mags[1] += peak.mag[entry]
                                count[1] += 1
                            }
                        }
                        if (mags[1] == 0.0 || (mags[0] / mags[1] > 10 && (count[1] < 3 || count[0].toDouble() / count[1] >= 1.5))) {
                            val peak1 = Peak()
                            // Starting at 1 keeps entry 0 out even though its k is odd; with no
                            // even entry left the candidate is dropped.
                            for (entry in 1 until peak.idx.size) {
                                if (peak.k[entry] % 2 == 0) {
                                    peak1.idx.add(peak.idx[entry])
                                    peak1.k.add(peak.k[entry] / 2)
                                    peak1.freq.add(peak.freq[entry])
                                    peak1.mag.add(peak.mag[entry])
                                }
                            }
                            if (peak1.idx.isEmpty()) {
                                i += 1
                                continue
                            }
                            peak = peak1
                            s = 2
                        }
                    }

                    // The same test a second time on the possibly halved candidate, so a candidate
                    // can move up two octaves; in the example above the new entry 0 has magnitude
                    // 30, so this pass leaves it alone.
                    if (peak.mag[0] < 8 && peak.idx.size >= 3 && !(peak.k.contains(3) && peak.k.contains(5))) {
                        val mags = doubleArrayOf(0.0, 0.0)
                        val count = intArrayOf(0, 0)
                        for (entry in peak.idx.indices) {
                            if (peak.k[entry] % 2 == 0) {
                                mags[0] += peak.mag[entry]
                                count[0] += 1
                            } else {
                                mags[1] += peak.mag[entry]
                                count[1] += 1
                            }
                        }
                        if (mags[1] == 0.0 || (mags[0] / mags[1] > 10 && (count[1] < 3 || count[0].toDouble() / count[1] >= 1.5))) {
                            val peak1 = Peak()
                            for (entry in 1 until peak.idx.size) {
                                if (peak.k[entry] % 2 == 0) {
                                    peak1.idx.add(peak.idx[entry])
                                    peak1.k.add(peak.k[entry] / 2)
                                    peak1.freq.add(peak.freq[entry])
                                    peak1.mag.add(peak.mag[entry])
                                }
                            }
                            if (peak1.idx.isEmpty()) {
                                i += 1
                                continue
                            }
                            peak = peak1
                            s = 2
                        }
                    }

                    // An s = 3 candidate with k 2, 3 and 6 but neither 4 nor 5 is dropped when its
                    // non-multiples of 3 carry under 15% of the magnitude of the multiples.
                    if (s == 3 && peak.idx.size >= 4 && peak.k.contains(2) && peak.k.contains(3) && !peak.k.contains(4) && !peak.k.contains(5) && peak.k.contains(6)) {
                        var gNonTriplet = 0.0
                        var gTriplet = 0.0
                        for (entry in peak.idx.indices) {
                            if (peak.k[entry] % 3 == 0) gTriplet += peak.mag[entry]
                            else gNonTriplet += peak.mag[entry]
                        }
                        if (gNonTriplet / gTriplet < 0.15) {
                            i += 1
                            continue
                        }
                    }

                    // Starts as peak; each step below may replace it with a new Peak and may set s
                    // to 2.
                    var peakAfterNoise = peak

                    // With k 2, 3, 4, 6 and 9 or 12 present but no 5 or 7, the candidate moves up
                    // an octave when entry 2 is more than 1% away from 1.5 times entry 1, or when
                    // entry 1 is within 10 Hz of 440.
                    if (s == 3 && peakAfterNoise.idx.size >= 6 && peakAfterNoise.k.contains(2) && peakAfterNoise.k.contains(3) && peakAfterNoise.k.contains(4) && peakAfterNoise.k.contains(6) && (peakAfterNoise.k.contains(9) || peakAfterNoise.k.contains(12)) && !peakAfterNoise.k.contains(5) && !peakAfterNoise.k.contains(7) && (abs(peakAfterNoise.freq[2] - 1.5*peakAfterNoise.freq[1]) / peakAfterNoise.freq[2] > 0.01 || abs(peakAfterNoise.freq[1]-440) < 10)) {
                        val peak2 = Peak()
                        for (entry in 1 until peakAfterNoise.idx.size) {
                            if (peakAfterNoise.k[entry] % 2 == 0) {
                                peak2.idx.add(peakAfterNoise.idx[entry])
                                peak2.k.add(peakAfterNoise.k[entry] / 2)
                                peak2.freq.add(peakAfterNoise.freq[entry])
                                peak2.mag.add(peakAfterNoise.mag[entry])
                            }
                        }
                        if (peak2.idx.isNotEmpty()) {
                            peakAfterNoise = peak2
                            s = 2
                        }
                    }

                    // For an s = 3 candidate under 300 Hz with k 2 and 4 but no 3 or 6, a 6th
                    // harmonic is read from the spectrum at three times entry 1 and inserted with
                    // idx -1 when its magnitude exceeds 5.
                    if (s == 3 && peakAfterNoise.idx.size > 3 && peakAfterNoise.freq[0] < 300 && peakAfterNoise.k.contains(2) && !peakAfterNoise.k.contains(3) && peakAfterNoise.k.contains(4) && !peakAfterNoise.k.contains(6)) {
                        val (_, peakFreq6Mag) = getMagAtFreq(3.0 * peakAfterNoise.freq[1], freqAxis, magAxis)
                        if (peakFreq6Mag > 5) {
                            peakAfterNoise = insertPeak(peakAfterNoise, -1, 6, 3.0 * peakAfterNoise.freq[1], peakFreq6Mag)
                        }
                    }

                    // Likewise, a missing k 9 is read at three times entry 2 and inserted when its
                    // magnitude exceeds 3.
                    if (s == 3 && peakAfterNoise.idx.size > 6 && peakAfterNoise.freq[0] < 300 && peakAfterNoise.k.contains(2) && peakAfterNoise.k.contains(3) && peakAfterNoise.k.contains(4) && peakAfterNoise.k.contains(6) && peakAfterNoise.k.contains(8) && !peakAfterNoise.k.contains(9)) {
                        val (_, peakFreq9Mag) = getMagAtFreq(3.0 * peakAfterNoise.freq[2], freqAxis, magAxis)
                        if (peakFreq9Mag > 3) {
                            peakAfterNoise = insertPeak(peakAfterNoise, -1, 9, 3.0 * peakAfterNoise.freq[2], peakFreq9Mag)
                        }
                    }

                    // The entry gate's rejection is applied again, now on the candidate after the
                    // insertions above.
                    if (s == 3 && peakAfterNoise.k.contains(2) && peakAfterNoise.mag[1] < 20 && !peakAfterNoise.k.contains(3) && !peakAfterNoise.k.contains(4) && !peakAfterNoise.k.contains(5) && !peakAfterNoise.k.contains(6)) {
                        i += 1
                        continue
                    }

                    // peak3 takes even-k entries with k halved and peak4 the subset each branch
                    // below picks; at most one of the three branches runs.
                    var peak3 = Peak()
                    var peak4 = Peak()
                    // When k 4 is present and the even-to-triple magnitude ratio lies between 0.3
                    // and 3, the triples (k divided by 3) become a separate F0 and the candidate
                    // continues as the even series. Otherwise, if at most three entries (entry 0
                    // counted) are off the multiples of 3 and those multiples hold over 80% of all
                    // magnitude, it becomes the triple series.
                    if (s == 3 && peakAfterNoise.idx.size > 5 && peakAfterNoise.k.contains(2) && peakAfterNoise.k.contains(3) && peakAfterNoise.k.contains(6) && peakAfterNoise.k.contains(9) && !peakAfterNoise.k.contains(5) && !peakAfterNoise.k.contains(7)) {
                        var gEvens = 0.0
                        var gTriplet = 0.0
                        var countTriplet = 0
                        for (entry in 1 until peakAfterNoise.idx.size) {
                            if (peakAfterNoise.k[entry] % 2 == 0) {
                                peak3.idx.add(peakAfterNoise.idx[entry])
                                peak3.k.add(peakAfterNoise.k[entry] / 2)
                                peak3.freq.add(peakAfterNoise.freq[entry])
                                peak3.mag.add(peakAfterNoise.mag[entry])
                                gEvens += peakAfterNoise.mag[entry]
                            }
                            if (peakAfterNoise.k[entry] % 3 == 0) {
                                peak4.idx.add(peakAfterNoise.idx[entry])
                                peak4.k.add(peakAfterNoise.k[entry] / 3)
                                peak4.freq.add(peakAfterNoise.freq[entry])
                                peak4.mag.add(peakAfterNoise.mag[entry])
                                gTriplet += peakAfterNoise.mag[entry]
                                countTriplet++
                            }
                        }
                        if (peakAfterNoise.k.contains(4) && 3.0 > gEvens / gTriplet && gEvens / gTriplet > 0.3) {
                            val peak4Denoise = denoise(peak4, usedFreq)
                            if (peak4Denoise?.idx?.isNotEmpty() == true) {
                                listF0.add(peak4Denoise)
                                usedFreq.addAll(peak4Denoise.freq)
                            }
                            peakAfterNoise = peak3
                            s = 2
                        } else {
                            if (peakAfterNoise.k.size - countTriplet <= 3 && gTriplet / peakAfterNoise.mag.sum() > 0.8) {
                                peakAfterNoise = peak4
                                s = 2
                            }
                        }
                    } else if (peakAfterNoise.idx.size >= 4 && peakAfterNoise.k.contains(5) && (peakAfterNoise.k.contains(2) || peakAfterNoise.k.contains(3))) {
                        var gFives = 0.0
                        var gRest = 0.0
                        for (entry in peakAfterNoise.idx.indices) {
                            if (peakAfterNoise.k[entry] % 5 == 0) gFives += peakAfterNoise.mag[entry]
                            else {
                                peak4.idx.add(peakAfterNoise.idx[entry])
                                peak4.k.add(peakAfterNoise.k[entry])
                                peak4.freq.add(peakAfterNoise.freq[entry])
                                peak4.mag.add(peakAfterNoise.mag[entry])
                                gRest += peakAfterNoise.mag[entry]
                            }
                        }

                        if (gFives / gRest > 0.8) {
                            val peak4Denoise = denoise(peak4, usedFreq)
                            if (peak4Denoise?.idx?.isNotEmpty() == true) {
                                peakAfterNoise = peak4
                            }
                        }
                    } else if (peakAfterNoise.idx.size > 66 && peakAfterNoise.k.contains(2) && peakAfterNoise.k.contains(3) && peakAfterNoise.k.contains(4) && !peakAfterNoise.k.contains(7) && !peakAfterNoise.k.contains(9) && (abs(440 - peakAfterNoise.freq[0]) < 10 || abs(294 - peakAfterNoise.freq[0]) < 10 || abs(196 - peakAfterNoise.freq[0]) < 8)) {
                        var gEvens = 0.0
                        var gOdds = 0.0
                        var countEvens = 0
                        var countOdds = 0
                        for (entry in peakAfterNoise.idx.indices) {
                            if (peakAfterNoise.k[entry] % 2 == 0) {
                                peak3.idx.add(peakAfterNoise.idx[entry])
                                peak3.k.add(peakAfterNoise.k[entry] / 2)
                                peak3.freq.add(peakAfterNoise.freq[entry])
                                peak3.mag.add(peakAfterNoise.mag[entry])
                                gEvens += peakAfterNoise.mag[entry]
                                countEvens++
                            } else {
                                peak4.idx.add(peakAfterNoise.idx[entry])
                                peak4.k.add(peakAfterNoise.k[entry])
                                peak4.freq.add(peakAfterNoise.freq[entry])
                                peak4.mag.add(peakAfterNoise.mag[entry])
                                gOdds += peakAfterNoise.mag[entry]
                                countOdds++
                            }
                        }
                        if (countEvens - countOdds >= 3 && gEvens / gOdds > 1.8) {
                            val peak4Denoise = denoise(peak4, usedFreq)
                            if (peak4Denoise?.idx?.isNotEmpty() == true) {
                                listF0.add(peak4Denoise)
                                usedFreq.addAll(peak4Denoise.freq)
                            }
                            peakAfterNoise = peak3
                        }
                    }

                    // An s = 2 candidate with k 2, 4 and 6, fundamental under 45, and either no k
                    // 3 or entry 2 under a tenth of entries 1 and 3 combined, moves up an octave
                    // when, among k up to 12 after entry 0, none is odd, or one is odd against
                    // five or more even.
                    if (s == 2 && peakAfterNoise.idx.size > 3 && peakAfterNoise.k.contains(2) && (peakAfterNoise.k.contains(4) && peakAfterNoise.k.contains(6)) && peakAfterNoise.mag[0] < 45 && (!peakAfterNoise.k.contains(3) || peakAfterNoise.mag[2] / (peakAfterNoise.mag[1] + peakAfterNoise.mag[3]) < 0.1)) {
                        var oddCount = 0
                        var evenCount = 0
                        for (entry in 1 until peakAfterNoise.idx.size) {
                            if (peakAfterNoise.k[entry] <= 12) {
                                when {
                                    peakAfterNoise.k[entry] % 2 == 0 -> evenCount++
                                    else -> oddCount++
                                }
                            }
                        }
                        if ((oddCount == 0) || (oddCount == 1 && evenCount >= 5)) {
                            val peak2Denoise = Peak()
                            for (entry in 1 until peakAfterNoise.idx.size) {
                                if (peakAfterNoise.k[entry] % 2 == 0) {
                                    peak2Denoise.idx.add(peakAfterNoise.idx[entry])
                                    peak2Denoise.k.add(peakAfterNoise.k[entry] / 2)
                                    peak2Denoise.freq.add(peakAfterNoise.freq[entry])
                                    peak2Denoise.mag.add(peakAfterNoise.mag[entry])
                                }
                            }
                            if (peak2Denoise.idx.isNotEmpty()) {
                                peakAfterNoise = peak2Denoise
                                s = 2
                            }
                        }
                    }

                    // && binds tighter than ||, so there are two alternatives: an s = 3 candidate
                    // of 4 or more entries, or an s = 2 candidate of 8 or more lacking k 7 and 9.
                    if (s == 3 && peakAfterNoise.idx.size >= 4 && (peakAfterNoise.k.contains(2) || peakAfterNoise.k.contains(4)) && (!peakAfterNoise.k.contains(3) || !peakAfterNoise.k.contains(5)) ||
                        s == 2 && peakAfterNoise.idx.size >= 8 && (!peakAfterNoise.k.contains(3) || !peakAfterNoise.k.contains(5)) && !peakAfterNoise.k.contains(7) && !peakAfterNoise.k.contains(9)) {
                        var gEvens = 0.0
                        var gOdds = 0.0
                        var countEvens = 0
                        var countOdds = 0
                        var maxEvens = 0.0
                        var maxOdds = 0.0
                        for (entry in peakAfterNoise.idx.indices) {
                            if (peakAfterNoise.k[entry] % 2 == 0) {
                                gEvens += peakAfterNoise.mag[entry]
                                countEvens++
                                if (peakAfterNoise.mag[entry] > maxEvens) maxEvens = peakAfterNoise.mag[entry]
                            } else {
                                gOdds += peakAfterNoise.mag[entry]
                                countOdds++
                                if (peakAfterNoise.mag[entry] > maxOdds) maxOdds = peakAfterNoise.mag[entry]
                            }
                        }
                        // Each group's largest magnitude is taken out first, so one dominant peak
                        // cannot decide the ratio alone. Example: evens 40, 30, 20 and odds 9, 2
                        // give 50 against 2, ratio 25, but 3 evens to 2 odds is only 1.5, so no
                        // octave move.
                        gEvens -= maxEvens
                        gOdds -= maxOdds
                        // If there is one odd entry or none, gOdds is 0 here and the move depends
                        // only on the fundamental being under 30.
                        if ((gOdds == 0.0 && peakAfterNoise.mag[0] < 30) || (gOdds > 0 && gEvens / gOdds > 10 && countEvens.toDouble() / countOdds >= 2)) {
                            val peak3Denoise = Peak()
                            // This i shadows the outer start index only inside this loop.
                            for (i in 1 until peakAfterNoise.idx.size) {
                                if (peakAfterNoise.k[i] % 2 == 0) {
                                    peak3Denoise.idx.add(peakAfterNoise.idx[i])
                                    peak3Denoise.k.add(peakAfterNoise.k[i] / 2)
                                    peak3Denoise.freq.add(peakAfterNoise.freq[i])
                                    peak3Denoise.mag.add(peakAfterNoise.mag[i])
                                }
                            }
                            if (peak3Denoise.idx.isNotEmpty()) peakAfterNoise = peak3Denoise
                        }
                    }

                    // Last check against F0s already accepted; an accepted candidate's frequencies
                    // go into usedFreq and so block later start peaks at those exact values.
                    val peakDenoise = denoise(peakAfterNoise, usedFreq)
                    if (peakDenoise?.idx?.isNotEmpty() == true) {
                        listF0.add(peakDenoise)
                        usedFreq.addAll(peakDenoise.freq)
                    }
                }
            }

            i += 1
        }

        // With no result, a single-peak input over 30 is returned as its own F0, since the main
        // loop never runs for one peak.
        if (listF0.isEmpty()) {
            if (freq.size == 1 && mag[0] > 30) {
                val p = Peak()
                p.idx.add(0)
                p.k.add(1)
                p.freq.add(freq[0])
                p.mag.add(mag[0])
                return listOf(p)
            }
            return emptyList()
        }

        // Финальная фильтрация
        val combined = mutableListOf(listF0[0])
        // An F0 is kept only if its first idx is not among the idx values of F0s kept before it,
        // so earlier-found candidates win; negative synthetic idx values take part in this check
        // too.
        val allIdx = listF0[0].idx.toMutableList()

        for (t in 1 until listF0.size) {
            // Если первого индекса пика нет в списке собранных индексов, добавляем пик
            if (!allIdx.contains(listF0[t].idx[0])) {
                allIdx.addAll(listF0[t].idx)
                combined.add(listF0[t])
            }
        }
        // The passes run in this order; the last two change kept in place and their return values
        // are not used.
        val kept = removePhantomPeak345(combined).toMutableList()
        removePhantomPeak13(kept)
        removePhantomF0139(kept)
        // Ordered by Peak's own comparison, largest first.
        return kept.sortedByDescending { it }
    }

    private fun denoise(f: Peak, usedFreq: List<Double>): Peak? {
        // Returns null for a candidate of more than two entries with a k 2 whose entry 1 frequency
        // is already used and whose entry 0 frequency is also used, or lies above 400 Hz with
        // entry 1 over ten times stronger; otherwise returns the same object unchanged.
        return if (
            f.idx.size > 2 && f.k.contains(2) &&
            (usedFreq.contains(f.freq[1]) && usedFreq.contains(f.freq[0]) ||
                    usedFreq.contains(f.freq[1]) && f.freq[0] > 400 && f.mag[1] / f.mag[0] > 10)
        ) {
            null
        } else {
            f
        }
    }

    private fun getMagAtFreq(freq: Double, freqAxis: DoubleArray?, magAxis: DoubleArray?): Pair<Int, Double> {
        // Missing axes give (0, 0.0), so absent spectrum data reads as silence at every frequency.
        if (freqAxis == null || magAxis == null || freqAxis.isEmpty()) {
            return Pair(0, 0.0)
        }
        // Dividing by freqAxis[1] takes it as the bin width of an axis starting at zero. Example:
        // freqAxis[1] = 10.0 and freq 123 give bin 12.
        val n = (freq / freqAxis[1]).roundToInt()

        // An index outside magAxis also yields (0, 0.0); callers in this class use only the
        // magnitude.
        if (n < 0 || n >= magAxis.size) {
            return Pair(0, 0.0)
        }
        return Pair(n, magAxis[n])
    }

    companion object {
        /**
         * Upper bound of the highest band in the octave check.
         */
        private const val MAX_FREQ_OF_LOSS_HALF_F0_PEAK = 1500.0
        /**
         * Minimum magnitude for a peak to start a candidate.
         */
        private const val THRESHOLD_F0_1ST_PEAK = 0.2
        private const val THRESHOLD_LOSS_HALF_F0_PEAK = 1.0
        /**
         * Tolerance on the square-root-weighted harmonic deviation.
         */
        private const val THRESHOLD_OVERTONE_SHIFT = 0.05
    }
}

// ─── helpers ─────────────────────────────────────────────────────────────────

fun insertPeak(peaks: Peak, idx: Int, k: Int, freq: Double, mag: Double): Peak {
    // Builds a new Peak with the extra entry before the first entry of larger k, or at the end if
    // none is larger; peaks itself is not changed. Example: k 1, 2, 4, 8 with k 6 gives 1, 2, 4,
    // 6, 8. Both calls in findF0s pass only a k the candidate lacks.
    val result = Peak()
    var inserted = false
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
    // True when f1 lies within 2% (of f1) of f2 times 4/5, 5/4, 2/3, 3/2, 3/4 or 4/3. Example: f1
    // 300 and f2 400 meet the 3/4 case exactly.
    if (abs(f1 - f2 * 4.0 / 5.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 5.0 / 4.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 2.0 / 3.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 3.0 / 2.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 3.0 / 4.0) / f1 < 0.02) return true
    if (abs(f1 - f2 * 4.0 / 3.0) / f1 < 0.02) return true
    return false
}

internal fun removePhantomPeak345(peaks: List<Peak>): List<Peak> {
    // Fewer than two peaks are returned as given.
    if (peaks.size < 2) return peaks
    val kept = ArrayList<Peak>()
    for (i in peaks.indices) {
        var doRemove = false
        for (j in peaks.indices) {
            if (j == i) continue
            // An F0 of more than four entries is dropped when another of more than six entries has
            // its fundamental in one of those ratios and covers all but at most two of its idx
            // values.
            if (peaks[i].idx.size > 4 && peaks[j].idx.size > 6) {
                if (isInHarmony345(peaks[i].freq[0], peaks[j].freq[0])) {
                    val unshared = peaks[i].idx.toSet() - peaks[j].idx.toSet()
                    if (unshared.size <= 2) doRemove = true
                }
            }
        }
        // Decisions are made against the full input, so a peak that is dropped can still cause
        // another to be dropped.
        if (!doRemove) kept.add(peaks[i])
    }
    return kept
}

// ─── 1:3 phantom removal ────────────────────────────────────────────────────

internal fun removePhantomPeak13(peaks: MutableList<Peak>): MutableList<Peak> {
    val iter = peaks.iterator()
    val toAdd = ArrayList<Peak>()
    while (iter.hasNext()) {
        val peak = iter.next()
        // Only peaks whose entry 0 has a negative idx or zero magnitude, as the half-frequency
        // entry built in s = 3 mode has, are examined.
        if (peak.idx[0] >= 0 && peak.mag[0] != 0.0) continue
        if (peak.idx.size < 5 || !peak.k.contains(2) || !peak.k.contains(3) ||
            !peak.k.contains(6) || !peak.k.contains(9)) continue
        // Entry 1 must also be under 0.4 of entry 2, after the checks for five or more entries and
        // k 2, 3, 6 and 9.
        if (!(peak.mag[1] / peak.mag[2] < 0.4)) continue

        var nonMult = 0.0; var mult = 0.0
        for (i in 1 until peak.idx.size) {
            if (peak.k[i] <= 12) {
                if (peak.k[i] % 3 == 0) mult += peak.mag[i] else nonMult += peak.mag[i]
            }
        }
        // When non-multiples of 3 (k up to 12, entry 0 left out) weigh under 0.3 of the multiples,
        // the peak is replaced by its multiples with k divided by 3.
        if (nonMult / mult < 0.3) {
            val newPeak = Peak()
            for (i in 1 until peak.idx.size) {
                if (peak.k[i] % 3 == 0) {
                    newPeak.idx.add(peak.idx[i]); newPeak.k.add(peak.k[i] / 3)
                    newPeak.freq.add(peak.freq[i]); newPeak.mag.add(peak.mag[i])
                }
            }
            // Removal goes through the iterator and replacements are added only after the loop, so
            // the list is not changed behind the iterator and new peaks are not re-examined.
            iter.remove()
            toAdd.add(newPeak)
        }
    }
    peaks.addAll(toAdd)
    return peaks
}

// ─── 1:3:9 phantom removal ──────────────────────────────────────────────────

internal fun removePhantomF0139(f0s: MutableList<Peak>): MutableList<Peak> {
    val iter = f0s.iterator()
    val toAdd = ArrayList<Peak>()
    while (iter.hasNext()) {
        val peak = iter.next()
        // Only F0s at or below 400 Hz with five or more entries whose last k is a multiple of 3
        // are examined.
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
        // Three ways to qualify: non-multiples under 0.3 of the multiples' magnitude; five or more
        // extra multiples with at most two non-multiples; or, without k 2, exactly two
        // non-multiples, four or more extra multiples and both of their idx values found in other
        // F0s. Example: k 1, 3, 4, 6, 9, 12 gives 4 multiples and 1 non-multiple, so only the
        // magnitude test can pass.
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

        // The qualifying F0 is replaced by its multiple-of-3 entries with k divided by 3.
        val newPeak = Peak()
        for (i in startFrom until peak.idx.size) {
            if (peak.k[i] % 3 == 0) {
                newPeak.idx.add(peak.idx[i]); newPeak.k.add(peak.k[i] / 3)
                newPeak.freq.add(peak.freq[i]); newPeak.mag.add(peak.mag[i])
            }
        }
        // The same remove-then-append pattern keeps iteration over f0s valid.
        iter.remove()
        toAdd.add(newPeak)
    }
    f0s.addAll(toAdd)
    return f0s
}
