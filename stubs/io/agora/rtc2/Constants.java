/*
 * Stand-in for io.agora.rtc2.Constants (Agora RTC SDK 4.x): only the constants the SDK uses, with
 * the values the library documents.
 */
package io.agora.rtc2;

public class Constants {
    public enum AudioTrackType {
        /** 1: a direct track that replaces the microphone and is not mixed. */
        AUDIO_TRACK_DIRECT(1);

        private final int value;

        AudioTrackType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BytesPerSample {
        TWO_BYTES_PER_SAMPLE(2);

        private final int value;

        BytesPerSample(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
