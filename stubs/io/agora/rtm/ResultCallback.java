/*
 * Stand-in for io.agora.rtm.ResultCallback (Agora RTM / Signaling SDK 2.x): the result of one
 * asynchronous call.
 */
package io.agora.rtm;

public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
