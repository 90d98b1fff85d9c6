package co.rendania.translation.model

/** Where a room stands between creation on the service and close. */
enum class TmkTranslationRoomJoinState {
    LOCAL_ONLY,
    CREATED,
    JOINING,
    JOINED,
    JOIN_FAILED,
    CLOSED,
}
