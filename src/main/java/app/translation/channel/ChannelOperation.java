/*
 * Abstract base for a channel strategy that callers drive through start, stop and pushAudio, each
 * given the AbstractChannelEngine to act on. It also holds a public TranslationListenerProxy field
 * that callers can set.
 */
package app.translation.channel;

import app.cancel.TranslationListenerProxy;

import co.rendania.translation.config.TmkTransChannelConfig;
import co.rendania.translation.core.AbstractChannelEngine;
import co.rendania.translation.model.Result;

import java.util.Map;

public abstract class ChannelOperation {
    /** 监听代理 */
    public TranslationListenerProxy listener;

    public abstract void start(AbstractChannelEngine engine, TmkTransChannelConfig cfg, Result raw);
    public abstract void stop(AbstractChannelEngine engine, TmkTransChannelConfig cfg, Result raw);
    /**
     * Takes one PCM buffer, its timestamp in milliseconds and a map of raw audio details. How
     * these are used is left to subclasses.
     */
    public abstract void pushAudio(AbstractChannelEngine engine,
            byte[] pcm, int timeStampMs, Map<String, Object> rawAudioData);
}
