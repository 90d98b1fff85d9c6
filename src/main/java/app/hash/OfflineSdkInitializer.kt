/*
 * Runs the offline SDK's native initialization at most once per process using double-checked
 * locking on the flag, then logs how long it took. The initializer is a volatile, replaceable
 * lambda that is read when the call happens.
 */
package app.hash

import android.content.Context
import app.crypto2.StringDecryptor
import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import java.util.concurrent.atomic.AtomicBoolean

object OfflineSdkInitializer {
    @Volatile
    var initializer: (Context) -> Unit = { context ->
        TmkOfflineSdk.initialize(context.applicationContext)
    }
    val initialized = AtomicBoolean(false)
    val LOG_TAG = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-51, 45, 61, -80, -1, -57, 68, -54, -29, 63, 50, -86, -13, -5, 84, -22, -10, 34, 54, -71),
        byteArrayOf(-126, 75, 91, -36, -106, -87, 33, -124)
    )

    @JvmStatic
    fun initializeOnce(context: Context) {
        // Fast path that skips the lock once initialization has finished.
        if (initialized.get()) {
            return
        }
        synchronized(initialized) {
            if (initialized.get()) {
                return
            }
            val startMs = System.currentTimeMillis()
            initializer.invoke(context.applicationContext)
            // This is set only after the initializer returns, so if it throws, the flag stays
            // false and a later call retries.
            initialized.set(true)
            SdkDiagnosisManager.logSdk(
                LOG_TAG,
                "native initialize durationMs=${System.currentTimeMillis() - startMs}"
            )
        }
    }

}
