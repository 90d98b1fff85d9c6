/*
 * Tracks, for each ChannelRequest, the live translation channel and room, the cancellation tokens
 * of in-flight creations and a telemetry reporter, all guarded by one lock. A creation flow first
 * registers its token (beginChannelReplacement or swapPendingRoomCreation), gets back what it
 * displaced, and later commits or cancels with that same token. Every conditional method compares
 * by identity (`!==`), so a stale token, channel, room or reporter can never overwrite or clear a
 * newer one. Values handed back in snapshots are already detached from the slot, so the caller
 * owns their disposal.
 */
package app.cancel

import session.AuthManager as DiagnosisReporter
import app.session.TmkLingCastTelemetryContext
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.model.TmkTranslationRoom

/**
 * Holds the channel, room, pending creation tokens and telemetry of each
 * channel request under one lock.
 */
internal class SlotRegistry {
    data class ReleaseSnapshot(
        val kind: ChannelRequest,
        val channel: TmkTranslationChannel?,
        val room: TmkTranslationRoom?,
        val pendingChannelCreation: CancellationToken?,
        val pendingRoomCreationOperation: CancellationToken?,
        val telemetry: DiagnosisReporter?,
        val telemetryContext: TmkLingCastTelemetryContext,
    )

    /**
     * Values detached from a slot under the lock and returned to the caller, who owns closing or
     * cancelling them.
     */
    data class ReplacementSnapshot(
        val channel: TmkTranslationChannel?,
        val pendingChannelCreation: CancellationToken?,
        val room: TmkTranslationRoom?,
    )

    data class InstallationResult(
        val installed: Boolean,
        val previous: TmkTranslationChannel?,
        val previousRoom: TmkTranslationRoom?,
        val room: TmkTranslationRoom?,
    )

    /**
     * Mutable per-request state; it is only read or written inside synchronized(lock).
     */
    private data class Slot(
        var channel: TmkTranslationChannel? = null,
        var room: TmkTranslationRoom? = null,
        var pendingChannelCreation: CancellationToken? = null,
        var pendingRoomCreationOperation: CancellationToken? = null,
        var telemetry: DiagnosisReporter? = null,
        var telemetryContext: TmkLingCastTelemetryContext = TmkLingCastTelemetryContext(),
    )

    private val lock = Any()
    /**
     * One Slot is created for every ChannelRequest entry up front, so the getOrPut defaults and
     * the `?: return false` branches only matter for keys missing from the map.
     */
    private val slots = ChannelRequest.entries
        .associateWith { Slot() }
        .toMutableMap()

    /**
     * Detaches the current channel and makes token the pending channel creation, returning the
     * previous channel and token so the caller can dispose of them. The room stays in the slot.
     */
    fun beginChannelReplacement(
        token: CancellationToken,
        request: ChannelRequest,
    ): ReplacementSnapshot {
        synchronized(lock) {
            val slot = slots.getOrPut(request) { Slot() }
            val snapshot = ReplacementSnapshot(
                channel = slot.channel,
                pendingChannelCreation = slot.pendingChannelCreation,
                room = slot.room,
            )
            slot.channel = null
            slot.pendingChannelCreation = token
            return snapshot
        }
    }

    /**
     * Installs a created channel and its room if token is still the slot's pending channel
     * creation; the channel it replaces, and the room when that differs, come back for the caller
     * to dispose of. A superseded or cancelled token installs nothing.
     */
    fun installChannel(
        token: CancellationToken,
        request: ChannelRequest,
        channel: TmkTranslationChannel,
        room: TmkTranslationRoom,
    ): InstallationResult {
        synchronized(lock) {
            val slot = slots.getOrPut(request) { Slot() }
            if (slot.pendingChannelCreation !== token || token.isCanceled()) {
                return InstallationResult(false, null, null, slot.room)
            }
            val previous = slot.channel
            val previousRoom = slot.room
            slot.pendingChannelCreation = null
            slot.channel = channel
            slot.room = room
            return InstallationResult(true, previous, previousRoom?.takeIf { it !== room }, room)
        }
    }

    /**
     * The returned earlier token lets the caller cancel a room creation it has just superseded.
     */
    fun swapPendingRoomCreation(
        token: CancellationToken,
        request: ChannelRequest,
    ): CancellationToken? {
        synchronized(lock) {
            val slot = slots.getOrPut(request) { Slot() }
            val previous = slot.pendingRoomCreationOperation
            slot.pendingRoomCreationOperation = token
            return previous
        }
    }

    /**
     * Only the most recently swapped token wins: if token A is swapped in and then token B, A's
     * commit returns false and the room A built stays with its caller.
     */
    fun commitRoom(
        request: ChannelRequest,
        room: TmkTranslationRoom,
        token: CancellationToken,
    ): Boolean {
        synchronized(lock) {
            val slot = slots[request] ?: return false
            if (
                slot.pendingRoomCreationOperation !== token ||
                token.isCanceled()
            ) {
                return false
            }
            slot.pendingRoomCreationOperation = null
            slot.room = room
            return true
        }
    }

    fun cancelRoomCreation(
        token: CancellationToken,
        request: ChannelRequest,
    ): Boolean {
        synchronized(lock) {
            val slot = slots[request] ?: return false
            if (slot.pendingRoomCreationOperation !== token) return false
            slot.pendingRoomCreationOperation = null
            return true
        }
    }

    /**
     * Checks the same room-token gate as commitRoom, then detaches the channel, pending channel
     * token and room together. The room token itself stays set, which is what lets commitRoom
     * succeed with that token afterwards.
     */
    fun takeChannelReplacement(
        token: CancellationToken,
        request: ChannelRequest,
    ): ReplacementSnapshot? {
        synchronized(lock) {
            val slot = slots[request] ?: return null
            if (
                slot.pendingRoomCreationOperation !== token ||
                token.isCanceled()
            ) {
                return null
            }
            val snapshot = ReplacementSnapshot(
                channel = slot.channel,
                pendingChannelCreation = slot.pendingChannelCreation,
                room = slot.room,
            )
            slot.channel = null
            slot.pendingChannelCreation = null
            slot.room = null
            return snapshot
        }
    }

    /**
     * Compares rooms by identity across the other slots, so the caller can avoid closing a room
     * that another request still holds.
     */
    fun isRoomInUseElsewhere(
        request: ChannelRequest,
        room: TmkTranslationRoom,
    ): Boolean {
        synchronized(lock) {
            return ChannelRequest.entries.any { other ->
                other != request && slots[other]?.room === room
            }
        }
    }

    /**
     * Clears the room only if the slot still holds this exact instance, so a late release cannot
     * drop a newer room.
     */
    fun releaseRoom(request: ChannelRequest, room: TmkTranslationRoom): Boolean {
        synchronized(lock) {
            val slot = slots[request] ?: return false
            if (slot.room !== room) return false
            slot.room = null
            return true
        }
    }

    fun cancelChannelCreation(
        token: CancellationToken,
        request: ChannelRequest,
    ): Boolean {
        synchronized(lock) {
            val slot = slots[request] ?: return false
            if (slot.pendingChannelCreation !== token) return false
            slot.pendingChannelCreation = null
            return true
        }
    }

    /** Atomically releases the channel only if it is still the given instance. */
    fun releaseChannel(
        request: ChannelRequest,
        channel: TmkTranslationChannel,
    ): Boolean {
        synchronized(lock) {
            val slot = slots[request] ?: return false
            if (slot.channel !== channel) return false
            slot.channel = null
            return true
        }
    }

    /**
     * Replaces the reporter and its context together and returns the old reporter for the caller
     * to close.
     */
    fun swapTelemetry(
        request: ChannelRequest,
        telemetry: DiagnosisReporter?,
        context: TmkLingCastTelemetryContext,
    ): DiagnosisReporter? {
        synchronized(lock) {
            val slot = slots.getOrPut(request) { Slot() }
            val previous = slot.telemetry
            slot.telemetry = telemetry
            slot.telemetryContext = context
            return previous
        }
    }

    fun getTelemetry(request: ChannelRequest): DiagnosisReporter? =
        synchronized(lock) { slots[request]?.telemetry }

    fun setTelemetryContext(
        context: TmkLingCastTelemetryContext,
        request: ChannelRequest,
    ) {
        synchronized(lock) {
            slots.getOrPut(request) { Slot() }.telemetryContext = context
        }
    }

    /**
     * Only a matching reporter is cleared, and the context goes back to a default
     * TmkLingCastTelemetryContext.
     */
    fun clearTelemetry(
        request: ChannelRequest,
        telemetry: DiagnosisReporter,
    ): Boolean {
        synchronized(lock) {
            val slot = slots[request] ?: return false
            if (slot.telemetry !== telemetry) return false
            slot.telemetry = null
            slot.telemetryContext = TmkLingCastTelemetryContext()
            return true
        }
    }
}
