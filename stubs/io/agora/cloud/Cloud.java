/*
 * Stand-in for the RTC/RTM cloud (no package of its own in the real library): one in-process
 * "cloud" that the io.agora.rtc2 / io.agora.rtm stand-ins and the service stand-in (standin/) share.
 * RTC: engines join channels under a uid and publish custom audio tracks; the audio goes to the
 * taps the service registers for the channel. The service publishes audio under a uid; it reaches
 * every engine in the channel whose subscribe allowlist holds that uid. RTM: clients log in and
 * subscribe to channels; messages published to a channel reach every subscribed client. Joins,
 * logins and subscriptions always succeed. Callbacks run on one cloud thread, in order.
 */
package io.agora.cloud;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Cloud {
    private Cloud() {
    }

    /** Audio an RTC member published: PCM 16-bit little-endian. */
    public interface AudioTap {
        void onAudio(String channelId, int uid, byte[] pcm, int sampleRate, int channels);
    }

    /** One RTC member: an engine connection in a channel under a uid. */
    public interface RtcMember {
        /** Audio another member or the service published under uid. */
        void onRemoteAudio(String channelId, int uid, byte[] pcm, int sampleRate, int channels);

        /** The uids whose audio this member takes. */
        boolean subscribes(int uid);
    }

    /** One RTM client subscribed to a channel. */
    public interface RtmMember {
        void onMessage(String channelName, byte[] message, String publisher);
    }

    private static final Map<String, Map<Integer, RtcMember>> rtcChannels = new ConcurrentHashMap<>();
    private static final Map<String, List<AudioTap>> taps = new ConcurrentHashMap<>();
    private static final Map<String, List<RtmMember>> rtmChannels = new ConcurrentHashMap<>();
    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rtc-cloud");
        t.setDaemon(true);
        return t;
    });

    /** Runs a callback on the cloud thread, after the ones posted before it. */
    public static void post(Runnable task) {
        callbacks.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    // ---- RTC ----

    public static void join(String channelId, int uid, RtcMember member) {
        rtcChannels.computeIfAbsent(channelId, k -> new ConcurrentHashMap<>()).put(uid, member);
    }

    public static void leave(String channelId, int uid, RtcMember member) {
        Map<Integer, RtcMember> members = rtcChannels.get(channelId);
        if (members != null) {
            members.remove(uid, member);
        }
    }

    /** The service listens to the audio published in a channel. */
    public static void addTap(String channelId, AudioTap tap) {
        taps.computeIfAbsent(channelId, k -> new CopyOnWriteArrayList<>()).add(tap);
    }

    public static void removeTap(String channelId, AudioTap tap) {
        List<AudioTap> list = taps.get(channelId);
        if (list != null) {
            list.remove(tap);
        }
    }

    /** An engine published audio in a channel under uid. */
    public static void publishFromMember(String channelId, int uid, byte[] pcm, int sampleRate, int channels) {
        List<AudioTap> list = taps.get(channelId);
        if (list == null) {
            return;
        }
        byte[] copy = pcm.clone();
        post(() -> list.forEach(tap -> tap.onAudio(channelId, uid, copy, sampleRate, channels)));
    }

    /** The service published audio in a channel under uid. */
    public static void publishToMembers(String channelId, int uid, byte[] pcm, int sampleRate, int channels) {
        Map<Integer, RtcMember> members = rtcChannels.get(channelId);
        if (members == null) {
            return;
        }
        byte[] copy = pcm.clone();
        post(() -> members.values().forEach(m -> {
            if (m.subscribes(uid)) {
                m.onRemoteAudio(channelId, uid, copy, sampleRate, channels);
            }
        }));
    }

    // ---- RTM ----

    public static void subscribe(String channelName, RtmMember member) {
        rtmChannels.computeIfAbsent(channelName, k -> new CopyOnWriteArrayList<>()).add(member);
    }

    public static void unsubscribe(String channelName, RtmMember member) {
        List<RtmMember> list = rtmChannels.get(channelName);
        if (list != null) {
            list.remove(member);
        }
    }

    public static void unsubscribeAll(RtmMember member) {
        rtmChannels.values().forEach(list -> list.remove(member));
    }

    /** A message published to a channel reaches its subscribers on the cloud thread. */
    public static void publishMessage(String channelName, byte[] message, String publisher) {
        List<RtmMember> list = rtmChannels.get(channelName);
        if (list == null) {
            return;
        }
        byte[] copy = message.clone();
        post(() -> list.forEach(m -> m.onMessage(channelName, copy, publisher)));
    }
}
