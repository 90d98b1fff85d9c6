/*
 * Installs the DNS resolver stand-in (stubs/dnsstandin/SystemDnsStandIn.java) as the host would:
 * a Robolectric shadow of android.net.DnsResolver whose rawQuery answers from the system resolver
 * on a thread of its own, then calls back through the caller's executor, unless cancelled.
 * Tests and the example name it in @Config(shadows = ...). getInstance gives an instance made
 * under this shadow, since the process-wide one may have been made by a test without it. It sits here because stubs/ is compiled
 * without Robolectric on its classpath.
 */
package dnsstandin;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.Executor;

@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    @Implementation
    protected static DnsResolver getInstance() {
        return Shadow.newInstanceOf(DnsResolver.class);
    }

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal cancellationSignal, DnsResolver.Callback<? super byte[]> callback) {
        new Thread(() -> {
            try {
                byte[] answer = SystemDnsStandIn.answer(query);
                if (cancellationSignal == null || !cancellationSignal.isCanceled()) {
                    executor.execute(() -> callback.onAnswer(answer, answer[3] & 0x0F));
                }
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_PARSE, e)));
            }
        }, "dns-stand-in").start();
    }
}
