/*
 * Turns a frame of float samples into a magnitude spectrum and picks out prominent peaks between
 * 150 Hz and 10 kHz; it also gives an RMS level for a raw frame. performFFT zero-pads the input to
 * a power of two, runs the radix-2 transform in fft, and pairs each bin's frequency with its
 * normalized magnitude. findPeaks takes those two index-aligned arrays. The class holds no state.
 */
package com.soldavan.tunerpro.android.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class FFTProcessor {

    companion object {
        /**
         * These bounds are in Hz, while PEAK_WINDOW_SIZE counts bins on each side of a candidate.
         */
        private const val MIN_FREQ = 150.0
        private const val MAX_FREQ = 10000.0
        private const val PEAK_WINDOW_SIZE = 100
    }

    /**
     * Performs FFT on audio data
     */
    fun performFFT(samples: FloatArray, sampleRate: Int): Pair<DoubleArray, DoubleArray> {
        val n = samples.size
        val size = nextPowerOfTwo(n)

        // Pad to next power of 2
        val paddedData = if (size > n) {
            FloatArray(size) { i ->
                if (i < n) samples[i] else 0f
            }
        } else {
            samples
        }

        // Compute FFT (complex: [re0, im0, re1, im1, ...])
        val fftResult = fft(paddedData)

        // Frequency axis for first half (positive frequencies)
        val halfN = fftResult.size / 2
        // Bin i lies at i * sampleRate / size Hz, so 2048 samples at 44100 Hz give bins about 21.5
        // Hz apart.
        val freqAxis = DoubleArray(halfN) { i ->
            i.toDouble() * sampleRate / size
        }

        // Magnitude spectrum
        val magAxis = DoubleArray(halfN) { i ->
            val re = fftResult[2 * i]
            val im = fftResult[2 * i + 1]
            // Dividing by the padded length stops magnitudes from growing with frame size, since
            // findPeaks compares them with a fixed prominence.
            kotlin.math.sqrt(re * re + im * im) / size
        }

        return Pair(freqAxis, magAxis)
    }

    /**
     * Cooley-Tukey FFT implementation
     */
    private fun fft(samples: FloatArray): DoubleArray {
        val n = samples.size
        val result = DoubleArray(n * 2) { i ->
            if (i % 2 == 0) samples[i / 2].toDouble() else 0.0
        }

        // Bit-reversal permutation
        var j = 0
        // j holds i with its bits reversed: high set bits are cleared, then the first clear one is
        // set. For n = 8, i = 1 pairs with 4 and i = 3 with 6, and swapping only when i < j swaps
        // each pair once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                val temp = result[2 * i]
                result[2 * i] = result[2 * j]
                result[2 * j] = temp
                val temp2 = result[2 * i + 1]
                result[2 * i + 1] = result[2 * j + 1]
                result[2 * j + 1] = temp2
            }
        }

        // Butterflies
        var len = 2
        while (len <= n) {
            val halfLen = len / 2
            val angle = -2.0 * PI / len
            for (i in 0 until n step len) {
                var wr = 1.0
                var wi = 0.0
                for (k in 0 until halfLen) {
                    val u = Pair(result[2 * (i + k)], result[2 * (i + k) + 1])
                    val v = Pair(
                        result[2 * (i + k + halfLen)],
                        result[2 * (i + k + halfLen) + 1]
                    )
                    val wRe = wr * v.first - wi * v.second
                    val wIm = wr * v.second + wi * v.first
                    result[2 * (i + k)] = u.first + wRe
                    result[2 * (i + k) + 1] = u.second + wIm
                    result[2 * (i + k + halfLen)] = u.first - wRe
                    result[2 * (i + k + halfLen) + 1] = u.second - wIm
                    // The twiddle factor turns by angle each step, so at step k it is
                    // exp(-2πik/len); nextWr holds the new real part because the next line still
                    // needs the old wr.
                    val nextWr = wr * cos(angle) - wi * sin(angle)
                    wi = wr * sin(angle) + wi * cos(angle)
                    wr = nextWr
                }
            }
            len *= 2
        }

        return result
    }

    /**
     * Finds peaks in the frequency spectrum whose prominence over the local minima exceeds the threshold.
     */
    fun findPeaks(
        freqAxis: DoubleArray,
        magAxis: DoubleArray,
        prominence: Double = 0.03
    ): Pair<DoubleArray, DoubleArray> {
        val peaksFreqs = mutableListOf<Double>()
        val peaksAmps = mutableListOf<Double>()
        // With 21.5 Hz bins the loop runs from bin 7 up to, but not including, bin 464; clamping
        // to 1 and size - 2 keeps the reads of i - 1 and i + 1 inside the array.
        val minIndex = freqAxis.indexOfFirst { it >= MIN_FREQ }.coerceAtLeast(1)
        val maxIndex = freqAxis.indexOfLast { it <= MAX_FREQ }.coerceAtMost(magAxis.size - 2)

        for (i in minIndex until maxIndex) {
            if (magAxis[i] > magAxis[i - 1] && magAxis[i] > magAxis[i + 1]) {
                val startIdx = maxOf(0, i - PEAK_WINDOW_SIZE)
                val endIdx = minOf(magAxis.size, i + PEAK_WINDOW_SIZE + 1)

                val leftMin = (startIdx until i).minOfOrNull { magAxis[it] } ?: 0.0
                val rightMin = (i + 1 until endIdx).minOfOrNull { magAxis[it] } ?: 0.0
                // The higher side minimum is used, so a peak must clear both sides: a 0.10 peak
                // with minima of 0.01 and 0.05 has prominence 0.05 and is kept at the default
                // 0.03.
                val localBaseline = maxOf(leftMin, rightMin)

                val peakProminence = magAxis[i] - localBaseline

                if (peakProminence > prominence) {
                    peaksFreqs.add(freqAxis[i])
                    peaksAmps.add(magAxis[i])
                }
            }
        }

        return Pair(peaksFreqs.toDoubleArray(), peaksAmps.toDoubleArray())
    }

    /**
     * Calculates RMS amplitude
     */
    fun calculateRMS(samples: FloatArray): Float {
        var sumSquares = 0f
        samples.forEach { sumSquares += it * it }
        // An empty array divides 0 by 0 and returns NaN.
        return kotlin.math.sqrt(sumSquares / samples.size)
    }

    /**
     * Finds the next power of 2
     */
    private fun nextPowerOfTwo(n: Int): Int {
        var v = 1
        while (v < n) {
            v *= 2
        }
        return v
    }
}
