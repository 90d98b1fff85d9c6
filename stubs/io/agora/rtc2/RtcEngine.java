/*
 * Stand-in for io.agora.rtc2.RtcEngine (Agora RTC SDK 4.x): only the members the SDK calls. It
 * talks to the in-process cloud (io.agora.cloud.Cloud): joins always succeed, audio pushed on a
 * published custom track reaches the service stand-in, and audio the service publishes reaches
 * the connections that subscribe its uid: the audio frame observer (delegate mode) and the buffer
 * pullPlaybackAudioFrame reads (pull mode, after setExternalAudioSink).
 */
package io.agora.rtc2;

import io.agora.cloud.Cloud;
import io.agora.rtc2.audio.AudioTrackConfig;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RtcEngine {
    /** Most playback audio the pull buffer keeps, in bytes (about 30 s of 16 kHz mono). */
    private static final int MAX_PLAYBACK_BYTES = 16000 * 2 * 30;

    private static volatile RtcEngine instance;

    /** One connection of this engine: a channel, a local uid, its published track, its allowlist. */
    final class Connection implements Cloud.RtcMember {
        final String channelId;
        final int uid;
        final IRtcEngineEventHandler handler;
        volatile int trackId = -1;
        volatile Set<Integer> allowlist = null;

        Connection(String channelId, int uid, IRtcEngineEventHandler handler) {
            this.channelId = channelId;
            this.uid = uid;
            this.handler = handler;
        }

        @Override
        public boolean subscribes(int remoteUid) {
            Set<Integer> list = allowlist;
            return list == null || list.contains(remoteUid);
        }

        @Override
        public void onRemoteAudio(String channel, int remoteUid, byte[] pcm, int sampleRate, int channels) {
            IAudioFrameObserver observer = audioFrameObserver;
            if (observer != null) {
                observer.onPlaybackAudioFrameBeforeMixing(channel, remoteUid, 0, pcm.length / 2 / channels, 2,
                        channels, sampleRate, ByteBuffer.wrap(pcm), System.currentTimeMillis(), 0);
            }
            if (externalSinkEnabled) {
                synchronized (playback) {
                    playback.write(pcm, 0, pcm.length);
                    if (playback.size() > MAX_PLAYBACK_BYTES) {
                        byte[] all = playback.toByteArray();
                        playback.reset();
                        playback.write(all, all.length - MAX_PLAYBACK_BYTES, MAX_PLAYBACK_BYTES);
                    }
                }
            }
        }
    }

    final RtcEngineConfig config;
    private volatile Connection primary;
    final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final AtomicInteger nextTrackId = new AtomicInteger(1000);
    private final Set<Integer> tracks = new HashSet<>();
    private volatile IAudioFrameObserver audioFrameObserver;
    private volatile boolean externalSinkEnabled;
    private final ByteArrayOutputStream playback = new ByteArrayOutputStream();

    protected RtcEngine() {
        this(new RtcEngineConfig());
    }

    RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    /** Creates the engine; the stand-in keeps one, like the real library. */
    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mAppId == null) {
            throw new IllegalArgumentException("RtcEngineConfig needs an app id");
        }
        if (instance == null) {
            instance = new RtcEngineEx(config);
        }
        return instance;
    }

    /** Leaves every channel and drops the engine. */
    public static synchronized void destroy() {
        RtcEngine engine = instance;
        instance = null;
        if (engine != null) {
            engine.leaveChannel();
            engine.connections.values().forEach(c -> Cloud.leave(c.channelId, c.uid, c));
            engine.connections.clear();
        }
    }

    static String key(String channelId, int uid) {
        return channelId + "#" + uid;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (channelId == null || channelId.isEmpty()) {
            return -2;
        }
        Connection connection = new Connection(channelId, uid, config.mEventHandler);
        applyOptions(connection, options);
        primary = connection;
        Cloud.join(channelId, uid, connection);
        IRtcEngineEventHandler handler = config.mEventHandler;
        if (handler != null) {
            Cloud.post(() -> handler.onJoinChannelSuccess(channelId, uid, 0));
        }
        return 0;
    }

    void applyOptions(Connection connection, ChannelMediaOptions options) {
        if (options != null && Boolean.TRUE.equals(options.publishCustomAudioTrack)
                && options.publishCustomAudioTrackId != null) {
            connection.trackId = options.publishCustomAudioTrackId;
        }
    }

    public int leaveChannel() {
        Connection connection = primary;
        primary = null;
        if (connection != null) {
            Cloud.leave(connection.channelId, connection.uid, connection);
        }
        return 0;
    }

    /** Returns the new track's id, or a negative value on failure. */
    public int createCustomAudioTrack(Constants.AudioTrackType trackType, AudioTrackConfig config) {
        int id = nextTrackId.incrementAndGet();
        synchronized (tracks) {
            tracks.add(id);
        }
        return id;
    }

    public int destroyCustomAudioTrack(int trackId) {
        synchronized (tracks) {
            return tracks.remove(trackId) ? 0 : -2;
        }
    }

    /** Sends PCM on the custom track trackId: it reaches the channel of the connection publishing it. */
    public int pushExternalAudioFrame(byte[] data, long timestamp, int sampleRate, int channels,
                                      Constants.BytesPerSample bytesPerSample, int trackId) {
        Connection target = null;
        Connection p = primary;
        if (p != null && p.trackId == trackId) {
            target = p;
        } else {
            for (Connection c : connections.values()) {
                if (c.trackId == trackId) {
                    target = c;
                    break;
                }
            }
        }
        if (target == null) {
            return -2;
        }
        Cloud.publishFromMember(target.channelId, target.uid, data, sampleRate, channels);
        return 0;
    }

    /** The primary connection takes audio from these uids only. */
    public int setSubscribeAudioAllowlist(int[] uidList) {
        Connection connection = primary;
        if (connection == null) {
            return -7;
        }
        connection.allowlist = toSet(uidList);
        return 0;
    }

    static Set<Integer> toSet(int[] uids) {
        Set<Integer> set = new HashSet<>();
        for (int uid : uids) {
            set.add(uid);
        }
        return set;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        // The stand-in has no loudspeaker: the volume of the device playout changes nothing here.
        return volume < 0 || volume > 400 ? -2 : 0;
    }

    public int setLogFile(String filePath) {
        return 0;
    }

    public int setParameters(String parameters) {
        return 0;
    }

    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        audioFrameObserver = observer;
        return 0;
    }

    /** Lets the app pull the playback audio (pullPlaybackAudioFrame) instead of the device playing it. */
    public int setExternalAudioSink(boolean enabled, int sampleRate, int channels) {
        externalSinkEnabled = enabled;
        return 0;
    }

    /** Fills data with lengthInByte bytes of mixed remote playback audio (silence when none); 0 on success. */
    public int pullPlaybackAudioFrame(byte[] data, int lengthInByte) {
        if (!externalSinkEnabled || data == null || lengthInByte > data.length) {
            return -1;
        }
        synchronized (playback) {
            byte[] all = playback.toByteArray();
            int n = Math.min(all.length, lengthInByte);
            System.arraycopy(all, 0, data, 0, n);
            java.util.Arrays.fill(data, n, lengthInByte, (byte) 0);
            playback.reset();
            playback.write(all, n, all.length - n);
        }
        return 0;
    }
}
