/*
 * Fetches the locale list from the default locale repository on the IO dispatcher and reports the
 * outcome to a TmkLocaleListCallback on the main thread. The cancellation token is checked twice
 * on both paths: once before posting to the main thread and again inside the posted block. This
 * way, a cancel that arrives while the post is queued still suppresses the callback. Failures are
 * turned into a TmkTranslationException before delivery.
 */
package co.rendania.translation

import app.cancel.CancellationToken
import app.cancel.MainThreadDispatcher
import app.crypto2.StringDecryptor
import co.rendania.translation.model.TmkLocaleListResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchLocaleListAction(
    private val source: TranslationConstants.LocaleFetchSource,
    private  val version: String?,
    private val cancelFlag: CancellationToken,
    private val callback: co.rendania.translation.listener.TmkLocaleListCallback,
) {

    suspend fun fetch() {
        // runCatching also traps coroutine cancellation thrown out of withContext, which is why
        // the failure branch filters CancellationException explicitly.
        runCatching{
            val repository = TmkTranslationSDK.defaultLocaleRepository
            withContext(Dispatchers.IO) {
                repository.fetchLocaleList(source, version)
            }
        }.onSuccess { response ->
             if (!cancelFlag.isCanceled()) {
                MainThreadDispatcher.runOnMain{
                    notifySuccess(cancelFlag, callback, response)
                }
            }
        }.onFailure<TmkLocaleListResponse> { throwable ->
            if (cancelFlag.isCanceled() || throwable is CancellationException) return
            // Null when the failure is not a TmkTranslationException; normalizeError then receives
            // 2002005 as the other code.
            val code = (throwable as? TmkTranslationException)?.errorCode

            val exception = TmkTranslationSDK.normalizeError(
                code,
                TmkTranslationException.ErrorCodes.NETWORK_BUSINESS_ERROR,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(45, -35, -102, -115, -23, -9, -52, -108, 40, -39, -126, -117, -14, -9, -58, -102, 34, -44, -117, -118),
                    byteArrayOf(75, -72, -18, -18, -127, -41, -96, -5)
                ),
                throwable,
            )
            MainThreadDispatcher.runOnMain {
                notifyError(cancelFlag, callback, exception)
            }
        }
    }

    private fun notifySuccess(
        cancelFlag: CancellationToken,
        callback: co.rendania.translation.listener.TmkLocaleListCallback,
        response: TmkLocaleListResponse
    ) {
        if (!cancelFlag.isCanceled()) callback.onSuccess(response)
    }

    private fun notifyError(
        cancelFlag: CancellationToken,
        callback: co.rendania.translation.listener.TmkLocaleListCallback,
        exception: TmkTranslationException
    ) {
        if (!cancelFlag.isCanceled()) callback.onError(exception.errorCode, exception)
    }
}
