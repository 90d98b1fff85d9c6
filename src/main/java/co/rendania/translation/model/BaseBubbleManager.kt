package co.rendania.translation.model

/**
 * A list of at most [maxRows] bubble rows, with each bubble id's row index. When a new row makes
 * the list too long, the oldest rows are dropped, every kept row is reported to [onRowShifted]
 * with its new and old index, and [onTrimmed] runs once at the end. All changes run under [lock].
 */
abstract class BaseBubbleManager(val maxRows: Int) {
    val lock = Any()
    val rows: MutableList<BubbleRowData> = ArrayList()
    val indexById: MutableMap<String, Int> = LinkedHashMap()

    protected fun addRow(bubbleId: String, row: BubbleRowData) {
        synchronized(lock) {
            rows.add(row)
            indexById[bubbleId] = rows.size - 1
            val excess = rows.size - maxRows
            if (maxRows <= 0 || excess <= 0) return
            repeat(excess) { rows.removeAt(0) }
            val shifted = LinkedHashMap<String, Int>()
            for ((id, oldIndex) in indexById) {
                val newIndex = oldIndex - excess
                if (newIndex >= 0) {
                    shifted[id] = newIndex
                    onRowShifted(newIndex, oldIndex)
                }
            }
            indexById.clear()
            indexById.putAll(shifted)
            onTrimmed()
        }
    }

    open fun clear() {
        synchronized(lock) {
            rows.clear()
            indexById.clear()
        }
    }

    abstract fun upsertSource(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    )

    abstract fun upsertTranslation(
        sessionId: String,
        bubbleId: String,
        srcLang: String,
        dstLang: String,
        text: String,
        isFinal: Boolean,
        channel: String
    )

    protected abstract fun onRowShifted(newIndex: Int, oldIndex: Int)

    protected abstract fun onTrimmed()
}
