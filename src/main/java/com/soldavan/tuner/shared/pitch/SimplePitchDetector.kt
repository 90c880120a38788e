/*
 * Turns one frame of audio samples into a list of PitchData readings. Quiet frames are dropped.
 * The rest pass through a zero-padded FFT, Gaussian smoothing of the magnitude spectrum, and
 * local-maximum peak picking with a prominence test and parabolic refinement. The refined peak
 * frequencies, with heights read back from the unsmoothed spectrum, go to the F0 detector. Each
 * fundamental it returns becomes a frequency, note name, cents deviation and confidence, and every
 * stage prints a diagnostic line to standard output.
 */
package com.soldavan.tuner.shared.pitch

import com.soldavan.tuner.shared.model.PitchData
import com.soldavan.tunerpro.android.audio.FFTProcessor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Simple pitch detector for complete PitchData output
 */
class SimplePitchDetector {
    private val f0Detector = F0Detector()
    /**
     * Level gate compared with the largest absolute sample; a frame whose loudest sample is under
     * 0.1 yields no readings.
     */
    private val threshold = 0.1
    private val fftProcessor = FFTProcessor()
    
    fun detectPitch(samples: FloatArray, sampleRate: Int = 44100): List<PitchData> {
        if (samples.isEmpty()) {
            return emptyList()
        }
        
        val maxAmplitude = samples.map { kotlin.math.abs(it) }.maxOrNull() ?: 0f
        if (maxAmplitude < threshold) {
            return emptyList()
        }
        
        // Step 1: FFT (raw), zero-padded to eight times the frame: 2.7 Hz bins at 2048 samples,
        // so the 8-bin smoothing below keeps notes as close as the open G and D strings apart.
        // performFFT divides by the padded size; the frame length scales that back to the
        // magnitudes the thresholds use.
        val (freqAxis, magAxisNormalized) = fftProcessor.performFFT(samples.copyOf(samples.size * 8), sampleRate)
        val magAxisRaw = DoubleArray(magAxisNormalized.size) { magAxisNormalized[it] * samples.size }
        println("[PitchPipeline] ① INPUT: size=${samples.size}, maxAmp=${"%.4f".format(maxAmplitude)}")
        println("[PitchPipeline] ② FFT RAW max=${"%.2f".format(magAxisRaw.max())}")

        // Step 2: Spectrum smoothing (sigma=8)
        val magAxis = smoothSpectrum(magAxisRaw, sigma = 8.0)
        println("[PitchPipeline] ③ SMOOTHED max=${"%.2f".format(magAxis.max())}")

        // Step 3: Peak detection (prominence=0.5)
        val (peakFreqs, peakAmps) = findPeaks(freqAxis, magAxis, prominence = 0.5)
        if (peakFreqs.isEmpty()) {
            println("[PitchPipeline] ④ PEAKS: NONE")
            return emptyList()
        }
        val top5 = (0 until minOf(5, peakFreqs.size)).joinToString(", ") {
            "${"%.1f".format(peakFreqs[it])}Hz/${"%.2f".format(peakAmps[it])}"
        }
        println("[PitchPipeline] ④ PEAKS: count=${peakFreqs.size}, top5=$top5")

        // Step 4: F0 detection (peak heights taken from the raw spectrum)
        val freqResolution = if (freqAxis.size > 1) freqAxis[1] else 1.0
        val peakHeights = DoubleArray(peakFreqs.size) { i ->
            val idx = (peakFreqs[i] / freqResolution).roundToInt()
            // A peak that maps outside the raw spectrum gets height 0.0 rather than failing.
            if (idx in magAxisRaw.indices) magAxisRaw[idx] else 0.0
        }
        // Fundamentals are only sought between 150 and 3000 Hz. Peaks up to 10 kHz from findPeaks
        // are still passed in alongside the full raw spectrum.
        val f0s = f0Detector.findF0s(peakFreqs, peakHeights, 150.0, 3000.0, freqAxis, magAxisRaw, dt = -1)
        if (f0s.isEmpty()) {
            println("[PitchPipeline] ⑤ F0: NONE")
        } else {
            // Logging only. It repeats the step-5 weighted average, but falls back to the first
            // frequency when the denominator is 0.
            val f0Desc = f0s.take(4).joinToString("; ") { p ->
                val rawOrFirst = p.freq.firstOrNull() ?: 0.0
                val weighted = run {
                    var num = 0.0; var den = 0.0
                    for (i in p.k.indices) { num += p.k[i] * p.freq[i]; den += p.k[i] * p.k[i] }
                    if (den > 0.0) num / den else rawOrFirst
                }
                "raw=${"%.1f".format(rawOrFirst)}Hz,avg=${"%.1f".format(weighted)}Hz,k=${p.k.toList()}"
            }
            println("[PitchPipeline] ⑤ F0: count=${f0s.size}, [$f0Desc]")
        }

        // Step 5: Convert to PitchData (use k-weighted average)
        return f0s.map { f0 ->
            // sum(k * freq) / sum(k²) — weighted average
            val f0Frequency = if (f0.freq.size > 1) {
                var numerator = 0.0; var denominator = 0.0
                for (i in f0.k.indices) {
                    numerator += f0.k[i] * f0.freq[i]
                    denominator += f0.k[i] * f0.k[i]
                }
                numerator / denominator
            } else {
                f0.freq.firstOrNull() ?: 0.0
            }
            val noteName = frequencyToNoteName(f0Frequency)
            val deviation = calculateDeviation(f0Frequency, noteName)
            // Scales the first magnitude by 1/50 and caps it at 1: 25 gives 0.5, and 80 gives 1.0.
            val confidence = if (f0.mag.isNotEmpty()) {
                minOf(1.0, f0.mag[0] / 50.0)
            } else 0.0
            // The timestamp is the wall-clock time at conversion, so readings from one frame carry
            // nearly the same time.
            PitchData(
                timestamp = System.currentTimeMillis(),
                frequency = f0Frequency,
                noteName = noteName,
                deviation = deviation,
                confidence = confidence
            )
        }
    }
    
    private fun smoothSpectrum(magAxis: DoubleArray, sigma: Double = 8.0): DoubleArray {
        // The kernel spans six sigma, forced to an odd length so it has a centre tap. With sigma 8
        // that is 48, raised to 49 taps from -24 to +24. It is normalised to sum 1, so broad
        // levels are kept while narrow spikes are flattened.
        val tsigma = 6 * sigma
        val len = if (tsigma.toInt() % 2 == 0) tsigma.toInt() + 1 else tsigma.toInt()
        val kernel = DoubleArray(len)
        val start = -len / 2
        var ksum = 0.0
        for (i in 0 until len) {
            val x = (start + i).toDouble()
            kernel[i] = kotlin.math.exp(-(x * x) / (2 * sigma * sigma))
            ksum += kernel[i]
        }
        for (i in kernel.indices) {
            kernel[i] /= ksum
        }
        val smoothed = DoubleArray(magAxis.size)
        val radius = len / 2
        for (i in magAxis.indices) {
            for (j in 0 until len) {
                val k = i + j - radius
                // Reflect indices that fall outside the spectrum
                val v = when {
                    k < 0 -> magAxis[-k.coerceAtMost(magAxis.size - 1)]
                    k >= magAxis.size -> magAxis[2 * magAxis.size - k - 1]
                    else -> magAxis[k]
                }
                smoothed[i] += kernel[j] * v
            }
        }
        return smoothed
    }

    private fun findPeaks(freqAxis: DoubleArray, magAxis: DoubleArray, prominence: Double = 0.5): Pair<DoubleArray, DoubleArray> {
        val freqResolution = if (freqAxis.size > 1) freqAxis[1] else 1.0

        // Limit to fMin=150 Hz .. fMax=10 kHz
        val startIdx = (freqAxis.indexOfFirst { it >= 150.0 }).coerceAtLeast(1)
        val endIdx = (freqAxis.indexOfLast { it <= 10000.0 }).coerceAtMost(magAxis.size - 2)
        if (startIdx >= endIdx) {
            return Pair(DoubleArray(0), DoubleArray(0))
        }

        val peakFreqs = mutableListOf<Double>()
        val peakAmps = mutableListOf<Double>()
        for (i in startIdx until endIdx) {
            // Both comparisons are strict, so a flat-topped maximum spanning equal bins is never
            // reported.
            if (magAxis[i] > magAxis[i - 1] && magAxis[i] > magAxis[i + 1]) {
                // Prominence: must stand out enough from local minima within ±100 bins
                val leftMin = ((max(0, i - 100) until i).minOfOrNull { magAxis[it] } ?: 0.0)
                val rightMin = ((i + 1 until minOf(magAxis.size, i + 101)).minOfOrNull { magAxis[it] } ?: 0.0)
                // Measured against the higher of the two side minima. For a peak of 5.0 with a
                // left minimum of 1.0 and a right minimum of 4.8, the prominence is 0.2, and the
                // peak is rejected.
                val props = magAxis[i] - maxOf(leftMin, rightMin)
                if (props > prominence) {
                    // Quadratic interpolation
                    val y1 = magAxis[i - 1]
                    val y2 = magAxis[i]
                    val y3 = magAxis[i + 1]
                    // Vertex of the parabola through the three bins. For y=2,4,3, denom is -3 and
                    // the shift is 0.5·(-1)/(-3) ≈ 0.167 bins. The stored amplitude stays the bin
                    // value, not the interpolated height.
                    val denom = y1 - 2 * y2 + y3
                    val peakShift = if (kotlin.math.abs(denom) > 1e-12) {
                        0.5 * (y1 - y3) / denom
                    } else {
                        0.0
                    }
                    peakFreqs.add(freqAxis[i] + peakShift * freqResolution)
                    peakAmps.add(magAxis[i])
                }
            }
        }
        return Pair(peakFreqs.toDoubleArray(), peakAmps.toDoubleArray())
    }
    
    private fun frequencyToNoteName(frequency: Double): String {
        if (frequency <= 0) return "--"
        
        val noteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        val a4 = 440.0
        // Gives a fractional MIDI number, and the rounded value picks the name and octave. 440 Hz
        // gives 69, which is A, octave 69/12-1 = 4. 82.4 Hz gives about 40.0, which is E2.
        val noteNum = 69 + 12 * log2(frequency / a4)
        val octave = (noteNum.roundToInt() / 12 - 1)
        val note = noteNames[(noteNum.roundToInt() % 12 + 12) % 12]
        
        return "$note$octave"
    }
    
    /**
     * The target note is recomputed from the frequency, so noteName only serves as the "--" guard
     * and the result stays within ±50 cents. For example, 445 Hz is about +19.6 cents from A4.
     */
    private fun calculateDeviation(frequency: Double, noteName: String): Double {
        if (frequency <= 0 || noteName == "--") return 0.0
        
        // Frequency of the nearest equal-tempered note
        val a4 = 440.0
        val a4Index = 69 // MIDI number for A4
        val targetNoteMidi = (a4Index + 12 * log2(frequency / a4)).roundToInt()
        val targetFreq = a4 * Math.pow(2.0, (targetNoteMidi - a4Index) / 12.0)
        
        // Calculate deviation in cents
        return 1200.0 * log2(frequency / targetFreq)
    }
}
