package app.translation.channel;

/** 完成监听接口 */
public interface CompletionListener {
    /** 成功回调 */
    void onSuccess();

    /** 错误回调 */
    void onError(int code, String message);
}
