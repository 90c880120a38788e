/*
 * Decides whether a note name belongs to a key's major or natural minor scale by comparing pitch
 * classes. isDiatonicNote strips the octave with noteBaseName and converts the rest through
 * JustIntonation. It then checks the result against the set that diatonicPitchClasses builds from
 * the tonic plus fixed intervals, so "C#" and "Db" match alike.
 */
package com.soldavan.tuner.shared.music

/**
 * 調（メジャー/マイナー）における全音階（ダイアトニック）判定ユーティリティ。
 *
 * - ノート名（例: "C5", "C#4", "Db3"）から「基底音名」（例: "C", "C#", "Db"）を抽出
 * - 基底音名のピッチクラス（C=0..B=11）を算出
 * - 調のピッチクラス集合に含まれるかで全音階判定
 */
object DiatonicScale {

    /** 基底音名を取り出す（例: "G#4" -> "G#"） */
    fun noteBaseName(noteName: String): String {
        val trimmed = noteName.trim()
        if (trimmed.isEmpty()) return ""

        // 最初の数字が出る直前までを基底音名とみなす（"#"/"b" を含む）
        val firstDigitIndex = trimmed.indexOfFirst { it.isDigit() }
        // Example: "Db3" becomes "Db". A name with no digit is returned whole.
        return if (firstDigitIndex >= 0) trimmed.substring(0, firstDigitIndex) else trimmed
    }

    /** 調から全音階（ダイアトニック）のピッチクラス集合を作る（C=0..B=11） */
    fun diatonicPitchClasses(keySignature: KeySignature): Set<Int> {
        val tonicPitchClass = JustIntonation.tonicPitchClassFromKeyName(keySignature.key)

        val intervalsFromTonic = when (keySignature.mode) {
            // Any mode other than MAJOR uses the natural minor intervals.
            Mode.MAJOR -> MAJOR_INTERVALS_FROM_TONIC
            else -> NATURAL_MINOR_INTERVALS_FROM_TONIC
        }

        // Example: G major has tonic 7, and adding the intervals mod 12 gives {7, 9, 11, 0, 2, 4,
        // 6}.
        return intervalsFromTonic
            .map { interval -> (tonicPitchClass + interval) % 12 }
            .toSet()
    }

    /**
     * 全音階（ダイアトニック）判定。変音記号（#/b）を含む音名も判定できる。
     * ノート名が解釈できない場合は false を返す。
     */
    fun isDiatonicNote(noteName: String, keySignature: KeySignature): Boolean {
        val baseName = noteBaseName(noteName)
        if (baseName.isEmpty()) return false

        // An unknown letter makes noteNameToPitchClass throw; runCatching turns that into false.
        val pitchClass = runCatching { JustIntonation.noteNameToPitchClass(baseName) }.getOrNull() ?: return false
        return diatonicPitchClasses(keySignature).contains(pitchClass)
    }

    // 主音からの半音数インターバル
    private val MAJOR_INTERVALS_FROM_TONIC = listOf(0, 2, 4, 5, 7, 9, 11) // C-D-E-F-G-A-B
    private val NATURAL_MINOR_INTERVALS_FROM_TONIC = listOf(0, 2, 3, 5, 7, 8, 10) // A-B-C-D-E-F-G
}
