/*
 * Adapts an Android CancellationSignal into a Kotlin one-argument function, so code that expects a
 * Function1 callback can trigger cancellation.
 */
package dns;

import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Cancels the signal when invoked, whatever the cause passed in.
public final class CancellationCallback implements Function1 {
   public final CancellationSignal signal;

   public CancellationCallback(CancellationSignal signal) {
      this.signal = signal;
   }

   @Override
   public final Object invoke(Object cause) {
      this.signal.cancel();
      // Function1 must return an Object, and Unit.INSTANCE is Kotlin's value for no result.
      return Unit.INSTANCE;
   }
}
