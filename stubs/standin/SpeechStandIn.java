/*
 * Stand-in for the service's speech recognition, translation and TTS (no package can do it; see
 * README): for one room it listens to the audio the SDK publishes in the room's RTC channel (the
 * in-process cloud, io.agora.cloud.Cloud), cuts each speaker's audio into segments by energy and,
 * per segment, sends on the room's RTM channel the messages the SDK's RTM reader reads: speech
 * start, partials, the final text with its translation marked with the target locale, bubble end;
 * then it publishes the segment's own PCM as the spoken translation under the speaker's TTS uid.
 * The texts describe the segment (its number, length and level); messages are the SDK's own
 * model classes (BaseMessage, SpeechMessage, BubbleEndData) under its own kinds (MessageKind,
 * SpeechKind).
 */
package standin;

import app.message.MessageKind;
import app.message.SpeechKind;
import co.rendania.sdk.lingcast.net.model.BaseMessage;
import co.rendania.sdk.lingcast.net.model.BubbleEndData;
import co.rendania.sdk.lingcast.net.model.SpeechMessage;
import com.google.gson.Gson;
import io.agora.cloud.Cloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SpeechStandIn implements AutoCloseable {
    /** RMS (16-bit PCM) above which a 20 ms frame counts as speech. */
    static final double SPEECH_RMS = 500.0;
    /** Silence that ends a segment. */
    static final int END_SILENCE_MS = 300;
    /** Speech shorter than this is dropped as noise. */
    static final int MIN_SPEECH_MS = 100;
    /** A partial is sent every this much speech. */
    static final int PARTIAL_EVERY_MS = 200;
    /** The publisher name of the stand-in's RTM messages. */
    static final String PUBLISHER = "service-stand-in";

    /** One speaker of the room: its channel, the locale it speaks, the one it is translated to, its TTS uid. */
    public record Speaker(String channel, String locale, String translateLocale, int ttsUid) {
    }

    /** The room's speakers as the service holds them now; null for a uid that is no speaker. */
    public interface Room {
        Speaker speaker(int uid);
    }

    private final String roomNo;
    private final Room room;
    private final Gson gson = new Gson();
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger segments = new AtomicInteger();
    private final Cloud.AudioTap tap = this::onAudio;

    public SpeechStandIn(String roomNo, Room room) {
        this.roomNo = roomNo;
        this.room = room;
        Cloud.addTap(roomNo, tap);
    }

    @Override
    public void close() {
        Cloud.removeTap(roomNo, tap);
    }

    /** Segments sent so far in this room. */
    public int segmentCount() {
        return segments.get();
    }

    /** The state of one speaker's audio. */
    private final class Stream {
        final int uid;
        final ByteArrayOutputStream speech = new ByteArrayOutputStream();
        byte[] carry = new byte[0];
        boolean inSpeech;
        int speechMs;
        int silenceMs;
        int sinceLastPartialMs;
        double energy;
        int number;
        String traceId;

        Stream(int uid) {
            this.uid = uid;
        }
    }

    private void onAudio(String channelId, int uid, byte[] pcm, int sampleRate, int channels) {
        Speaker speaker = room.speaker(uid);
        if (speaker == null || channels != 1) {
            return;
        }
        Stream s = streams.computeIfAbsent(uid, Stream::new);
        int frameBytes = sampleRate / 50 * 2;
        byte[] all = new byte[s.carry.length + pcm.length];
        System.arraycopy(s.carry, 0, all, 0, s.carry.length);
        System.arraycopy(pcm, 0, all, s.carry.length, pcm.length);
        int off = 0;
        for (; off + frameBytes <= all.length; off += frameBytes) {
            frame(s, speaker, all, off, frameBytes, sampleRate);
        }
        s.carry = java.util.Arrays.copyOfRange(all, off, all.length);
    }

    private void frame(Stream s, Speaker speaker, byte[] buf, int off, int len, int sampleRate) {
        double sum = 0;
        for (int i = off; i + 1 < off + len; i += 2) {
            int v = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
            sum += (double) v * v;
        }
        double rms = Math.sqrt(sum / (len / 2.0));
        boolean loud = rms >= SPEECH_RMS;
        if (!s.inSpeech) {
            if (!loud) {
                return;
            }
            s.inSpeech = true;
            s.speech.reset();
            s.speechMs = 0;
            s.silenceMs = 0;
            s.sinceLastPartialMs = 0;
            s.energy = 0;
            s.number = segments.get() + 1;
            s.traceId = (speaker.channel().isEmpty() ? "1" : routeOf(speaker)) + String.format(Locale.ROOT, "%06x", s.number);
            send(MessageKind.SPEECH, SpeechKind.START.getValue(), s, speaker, "", false, null);
        }
        s.speech.write(buf, off, len);
        s.speechMs += 20;
        s.energy += sum;
        if (loud) {
            s.silenceMs = 0;
            s.sinceLastPartialMs += 20;
            if (s.sinceLastPartialMs >= PARTIAL_EVERY_MS) {
                s.sinceLastPartialMs = 0;
                send(MessageKind.SPEECH, SpeechKind.START.getValue(), s, speaker, describe(s, sampleRate) + " ...", false, null);
            }
            return;
        }
        s.silenceMs += 20;
        if (s.silenceMs >= END_SILENCE_MS) {
            finish(s, speaker, sampleRate);
        }
    }

    /** Route digit of a speaker, the first character of its trace ids: 1 for the first channel, 2 for the others. */
    private String routeOf(Speaker speaker) {
        return speaker.channel().equalsIgnoreCase(co.rendania.sdk.common.models.SpeakerChannel.RIGHT.getValue()) ? "2" : "1";
    }

    private String describe(Stream s, int sampleRate) {
        int ms = s.speechMs - s.silenceMs;
        double samples = s.speech.size() / 2.0;
        double rms = samples == 0 ? 0 : Math.sqrt(s.energy / samples);
        double dbfs = rms <= 0 ? -96 : 20 * Math.log10(rms / 32768.0);
        return String.format(Locale.ROOT, "segment %d: %.2f s, level %.0f dBFS", s.number, ms / 1000.0, dbfs);
    }

    private void finish(Stream s, Speaker speaker, int sampleRate) {
        s.inSpeech = false;
        if (s.speechMs - s.silenceMs < MIN_SPEECH_MS) {
            return;
        }
        segments.incrementAndGet();
        String text = describe(s, sampleRate);
        String translation = "[" + speaker.translateLocale() + "] " + text;
        send(MessageKind.SPEECH, SpeechKind.END.getValue(), s, speaker, text, false, null);
        send(MessageKind.FINAL_SPEECH, SpeechKind.END.getValue(), s, speaker, text, true,
                Map.of(speaker.translateLocale(), new SpeechMessage.Translation(translation)));
        BaseMessage<BubbleEndData> end = new BaseMessage<>(MessageKind.BUBBLE_END.getValue(), "", s.traceId,
                new BubbleEndData(bubbleId(s)));
        Cloud.publishMessage(roomNo, gson.toJson(end).getBytes(StandardCharsets.UTF_8), PUBLISHER);
        byte[] pcm = s.speech.toByteArray();
        int chunk = sampleRate / 50 * 2 * 5;
        for (int off = 0; off < pcm.length; off += chunk) {
            Cloud.publishToMembers(roomNo, speaker.ttsUid(),
                    java.util.Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + chunk)), sampleRate, 1);
        }
    }

    private String bubbleId(Stream s) {
        return roomNo + "-" + s.number;
    }

    private void send(MessageKind event, String kind, Stream s, Speaker speaker, String text, boolean end,
                      Map<String, SpeechMessage.Translation> translations) {
        SpeechMessage message = new SpeechMessage(roomNo, bubbleId(s), String.valueOf(s.speechMs / 20),
                end ? "final" : "partial", speaker.locale(), text, speaker.channel(), end,
                translations == null ? Map.of() : translations, s.traceId, null, (long) s.speechMs);
        BaseMessage<SpeechMessage> envelope = new BaseMessage<>(event.getValue(), kind, s.traceId, message);
        Cloud.publishMessage(roomNo, gson.toJson(envelope).getBytes(StandardCharsets.UTF_8), PUBLISHER);
    }
}
