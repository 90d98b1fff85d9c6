/*
 * Abstract base for a channel strategy that callers drive through pushRecognition, pushTranslation
 * and pushAudio, each given the AbstractChannelEngine to act on. It also holds a public TranslationListenerProxy field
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

    public abstract void pushRecognition(AbstractChannelEngine engine, TmkTransChannelConfig cfg, Result result);
    public abstract void pushTranslation(AbstractChannelEngine engine, TmkTransChannelConfig cfg, Result result);
    /**
     * Takes one PCM buffer, its channel count and a map of extra data. How
     * these are used is left to subclasses.
     */
    public abstract void pushAudio(AbstractChannelEngine engine,
            byte[] pcm, int channelCount, Map<String, Object> extraData);
}
