/*
 * Coalesces work so that only the newest job for one key waits and at most one worker drains it.
 * submit stores the job and reports whether a worker must start. The worker then loops on
 * takeResult and hasPending, and checks isCurrent before using a result.
 */
package app.asr

/** Holds at most one pending job for the current [PartialWorkKey], guarded by a single lock. */
internal class TicketSlot {
    private val lock = Any()
    /**
     * Feeds each new Ticket's id and only ever increases.
     */
    private var revision = 0L
    private var slot: Slot? = null

    /** The id is accepted but not kept; tickets compare by identity. */
    class Ticket internal constructor(id: Long, val key: PartialWorkKey)

    data class Submission(
        val ticket: Ticket,
        val needsWorker: Boolean,
    )

    fun submit(
        job: OfflinePipeline.MtJob?,
        key: PartialWorkKey,
        atEpochMillis: Long,
    ): Submission = synchronized(lock) {
        val current = slot
        /**
         * With the same key, the newer job overwrites any unconsumed one and its timestamp becomes
         * the slot's revision. For example, submits at 1000 then 1200 leave only the 1200 job, so
         * isCurrent(ticket, 1000) becomes false.
         */
        if (current?.ticket?.key == key) {
            current.pending = job
            current.revision = atEpochMillis
            // A worker is requested only when none is already scheduled for this slot.
            val needsWorker = !current.workerScheduled
            current.workerScheduled = true
            return Submission(current.ticket, needsWorker)
        }

        /**
         * A different key replaces the whole slot, so the old ticket no longer matches anything.
         */
        revision += 1
        val ticket = Ticket(revision, key)
        slot = Slot(ticket, atEpochMillis, job, workerScheduled = true)
        Submission(ticket, needsWorker = true)
    }

    fun takeResult(ticket: Ticket): Any? = synchronized(lock) {
        val current = slot
        if (current?.ticket != ticket) return@synchronized null
        val result = current.pending
        current.pending = null
        result
    }

    fun hasPending(ticket: Ticket): Boolean = synchronized(lock) {
        val current = slot
        if (current?.ticket != ticket) return@synchronized false
        if (current.pending != null) return@synchronized true
        // The flag is cleared under the same lock as submit, so a job that arrives after this
        // check always gets needsWorker = true and is never left without a worker.
        current.workerScheduled = false
        false
    }

    fun isCurrent(ticket: Ticket, atEpochMillis: Long): Boolean = synchronized(lock) {
        slot?.ticket == ticket && slot?.revision == atEpochMillis
    }

    fun release(key: PartialWorkKey) = synchronized(lock) {
        // Only the slot for this key is dropped, so releasing an older key leaves a newer one in
        // place.
        if (slot?.ticket?.key == key) slot = null
    }

    fun clear() = synchronized(lock) {
        slot = null
    }

    private data class Slot(
        val ticket: Ticket,
        var revision: Long,
        var pending: Any?,
        var workerScheduled: Boolean,
    )
}
