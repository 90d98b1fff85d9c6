package co.rendania.translation.enums;

/**
 * Room scenario; {@link #getValue()} is the value sent to the service. Java, so that callers can
 * read it both as {@code value} and as {@code getValue()}.
 */
public enum TmkRoomScenario {
    TRANSLATE_SPEECH_TO_SPEECH("translate_speech_to_speech"),
    OFFLINE("offline"),
    OFFLINE2("offline2"),
    OFFLINE3("offline3");

    private final String value;

    TmkRoomScenario(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
