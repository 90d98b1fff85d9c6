/*
 * Adapts an RTM ResultCallback<Void> to the app's ResultCallback2, passing success straight
 * through and turning a failure into a message string.
 */
package app.diagnosis;

import app.crypto2.StringDecryptor;
import app.net.ResultCallback2;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

/**
 * 结果回调适配器：将 RTM 的 ResultCallback 转发到应用回调。
 */
public final class RtmResultAdapter implements ResultCallback<Void> {
    public final ResultCallback2 callback;
    public RtmResultAdapter(ResultCallback2 callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void aVoid) {
        callback.onSuccess();
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        // The message is ErrorInfo.toString(). When errorInfo is null, a fixed decrypted fallback
        // text goes to onError instead.
        String message = errorInfo != null ? errorInfo.toString() : null;
        callback.onError(message != null ? message : StringDecryptor.stringFog.decrypt(
                new byte[]{-35, -67, 54, 36, 49, 50, -104, -31, -35},
                new byte[]{-81, -55, 91, 4, 84, 64, -22, -114}));
    }
}
