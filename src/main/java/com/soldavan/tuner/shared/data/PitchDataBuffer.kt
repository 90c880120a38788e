/*
 * Collects pitch samples in arrival order and answers time-based queries over them. The windowing
 * and duration methods treat the last element as the newest and the first as the oldest, so add
 * must be called in timestamp order. loadFromPoints sorts its input before re-adding to keep that
 * order. Samples are never removed one at a time; only clear empties the buffer.
 */
package com.soldavan.tuner.shared.data

import com.soldavan.tuner.shared.model.PitchData

/**
 * 有音区間の時系列ピッチデータを保持するバッファ
 */
class PitchDataBuffer {

    /** 可視ウィンドウ長の既定値 (ms) */
    companion object {
        const val FREE_VISIBLE_MS: Long = 60_000L
    }

    private val buffer = mutableListOf<PitchData>()
    private var startTime: Long = 0L

    /** 有音区間のピッチデータを追加 */
    fun add(data: PitchData) {
        if (buffer.isEmpty()) {
            startTime = data.timestamp
        }
        buffer.add(data)
    }

    /** 指定時間範囲のデータを取得 */
    fun getRange(startTime: Long, endTime: Long): List<PitchData> {
        // Both bounds are inclusive. The whole list is scanned, so its order does not matter here.
        return buffer.filter { it.timestamp in startTime..endTime }
    }

    /** 現在バッファしている全データを取得 */
    val all: List<PitchData> get() = buffer.toList()

    /**
     * 最新データから windowMs 以内の可視ウィンドウに入るデータだけ取得
     */
    fun getVisibleWindow(windowMs: Long = FREE_VISIBLE_MS): List<PitchData> {
        if (buffer.isEmpty()) return emptyList()
        val latest = buffer.last().timestamp
        // The window is measured back from the newest sample, not from the current time. For
        // example, latest 70000 with a 60000 window gives cutoff 10000, while latest 30000 gives a
        // cutoff clamped to 0, which keeps everything.
        val cutoff = (latest - windowMs).coerceAtLeast(0L)
        return buffer.filter { it.timestamp >= cutoff }
    }

    /**
     * 録画終了時刻（バッファの最新timestamp）を返す。空の場合はnull。
     */
    fun getRecordEndMs(): Long? {
        if (buffer.isEmpty()) return null
        return buffer.last().timestamp
    }

    /** バッファを空にする */
    fun clear() {
        buffer.clear()
        startTime = 0L
    }

    /** 有音点リストでバッファを丸ごと置き換える（timestamp順に並べ替え） */
    fun loadFromPoints(points: List<PitchData>) {
        clear()
        // Sorting first makes first() the earliest and last() the latest sample, which
        // getVisibleWindow, getRecordEndMs and getDuration rely on.
        points.sortedBy { it.timestamp }.forEach { add(it) }
    }

    /** 最初と最後のデータ間の経過時間（ms）を取得 */
    fun getDuration(): Long {
        if (buffer.isEmpty()) return 0L
        return buffer.last().timestamp - buffer.first().timestamp
    }

    /** バッファサイズを取得 */
    fun size(): Int = buffer.size
}
