package co.rendania.translation;

/**
 * A cancellable operation handed back by the SDK's asynchronous calls. Java, so that Kotlin callers
 * can read it both as {@code isCanceled} and as {@code isCanceled()}.
 */
public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
