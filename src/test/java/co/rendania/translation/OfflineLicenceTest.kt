/*
 * Checks the offline licence path. A licence file written with LicenseCipher is found by
 * verifyAuth, applied through TmkOfflineSdk, refused, cleared and deleted, after which a new
 * licence request is refused too. A second test drives LicenseAuthManager with a hand-made
 * TokenStore2 and LicenseIssuer to pin its retry rules for each rejection type. The last test
 * covers the cipher's round trip and OfflineCapability.isUsable. TmkOfflineSdk's applied list and
 * clear counter are shared across tests, so each test reads them before acting and compares
 * against those readings.
 */
package co.rendania.translation

import api.client.DeviceKeyMismatchException
import api.client.LicenseTokenException
import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.OfflineLicenseApplyStatus
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.AuthVerificationSummary
import co.rendania.translation.auth.LicenseAuthManager
import co.rendania.translation.auth.TokenStore2
import co.rendania.translation.auth.authTokenContinuation
import co.rendania.translation.auth.license.FileLicenseStorage
import co.rendania.translation.auth.license.LicenseCipher
import co.rendania.translation.auth.license.LicenseIssuer
import co.rendania.translation.auth.license.LicenseManager
import co.rendania.translation.auth.license.OfflineCapability
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import co.rendania.translation.auth.model.LicenseIssueRequest
import co.rendania.translation.auth.model.LicenseIssueResponse
import co.rendania.translation.listener.AuthCallback
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.GeneralSecurityException
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class OfflineLicenceTest : WithStandIns(signedIn = true) {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun aStoredLicenceIsAppliedRefusedAndClearedThenANewOneIsRefused() {
        // A licence file written by the code's own cipher: found, read, parsed and handed to the
        // native apply, which refuses; the code then clears the engine and deletes the file.
        val licence = """{"written_by":"OfflineLicenceTest"}"""
        val storage = FileLicenseStorage()
        // Written encrypted with SECRET; the next assert requires that the plain text does not
        // show up in the file.
        storage.writeLicense(context, licence, SECRET)
        assertFalse(storage.getLicenseFile(context).readText().contains(licence))
        // Counts are taken before verification, so the asserts below only see what this test
        // caused.
        val applied = TmkOfflineSdk.appliedLicences.size
        val clears = TmkOfflineSdk.licenceClears.get()

        val summary = AtomicReference<AuthVerificationSummary>()
        TmkTranslationSDK.verifyAuth(TmkAuthVerifyMode.OFFLINE, { summary.set(it) })
        val offline = await(summary)

        // The entry added by this test must equal the original text: the licence is decrypted and
        // passed on unchanged.
        assertEquals(licence, TmkOfflineSdk.appliedLicences[applied])
        assertTrue(TmkOfflineSdk.licenceClears.get() > clears)
        // The refused licence's file is deleted, not just left unused.
        assertFalse(storage.hasLicense(context))
        // No licence left, so one is asked for: the licence service refuses it, with the code's error.
        assertEquals(AuthResult.Success, offline.onlineAuth)
        assertTrue(offline.offlineAuth is AuthResult.Failure)
        val error = offline.result.exceptionOrNull() as TmkTranslationException
        assertEquals(ErrorCodes.AUTHENTICATION_FAILED, error.errorCode)
        // Walks the exception's cause chain and requires some message to contain "code=1006".
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "code=1006" in it.message.orEmpty() })
        // After the refusal, no offline capability is cached.
        assertNull(LicenseAuthManager.cachedCapability())
    }

    @Test
    fun theLicenceRequestIsRepeatedOnceAfterADeviceKeyOrTokenRejection() = runBlocking {
        var cleared = 0
        var issued = 0
        // There is no cached token; each requestToken issues "fresh-N", with N counted across all
        // three requests, and clearToken only counts calls.
        val tokens = object : TokenStore2 {
            override fun getCachedToken(): AuthTokenIssueResponse? = null
            override fun requestToken() = AuthTokenIssueResponse(userToken = "fresh-${++issued}", offlineAuthEnabled = true)
            override fun clearToken() { cleared++ }
        }
        val mismatch = { throw DeviceKeyMismatchException(1007, "other device") }
        val rejected = { throw LicenseTokenException(1004, "token rejected") }
        val refused = { throw IllegalStateException("refused") }
        // The one successful answer: a licence holding Base64 of "{}".
        val licence = { LicenseIssueResponse(Base64.getEncoder().encodeToString("{}".toByteArray())) }
        /** The tokens the licence was asked with, and the error reported. */
        suspend fun request(vararg answers: () -> LicenseIssueResponse): Pair<List<String>, TmkTranslationException> {
            val used = mutableListOf<String>()
            val issuer = object : LicenseIssuer {
                // The answer is chosen by how many calls came before. The token is recorded before
                // the answer runs, so a throwing answer still logs its token; a call beyond the
                // given answers would fail on the array index.
                override fun issueLicense(token: String, request: LicenseIssueRequest) = answers[used.size].also { used += token }()
            }
            val outcome = AtomicReference<Pair<Int, Exception>>()
            LicenseAuthManager(LicenseManager(issuer = issuer), tokens).authTokenContinuation(
                AuthTokenIssueResponse(userToken = "first", offlineAuthEnabled = true), SECRET, LicenseAuthManager.currentGeneration(),
                object : AuthCallback {
                    // Any success fails the test, since the native apply is expected to refuse
                    // every licence here.
                    override fun onSuccess() = error("the native stand-in refuses every licence")
                    override fun onError(errorCode: Int, error: Exception) = outcome.set(errorCode to error)
                },
            )
            // The result is read without waiting, so the callback must have run by the time the
            // suspend call returns.
            assertEquals(ErrorCodes.AUTHENTICATION_FAILED, outcome.get().first)
            return used to outcome.get().second as TmkTranslationException
        }

        // 1007: the token is cleared, a new one issued and the request repeated once with it; the
        // licence then issued reaches the native apply, whose refusal is the error's actual code.
        val (afterMismatch, applyError) = request(mismatch, licence)
        assertEquals(listOf("first", "fresh-1"), afterMismatch)
        // Only the device key mismatch clears the token.
        assertEquals(1, cleared)
        // The reported actual code is the apply status, not the 1007 of the first attempt.
        assertEquals(OfflineLicenseApplyStatus.SIGNATURE_INVALID.code, applyError.actualErrorCode)
        // 1002-1005: a new token without clearing, one retry; a second rejection is reported.
        val (afterRejection, rejection) = request(rejected, rejected)
        assertEquals(listOf("first", "fresh-2"), afterRejection)
        // The token rejection does not add a clear.
        assertEquals(1, cleared)
        // The second rejection's own code, 1004, is reported.
        assertEquals(1004, rejection.actualErrorCode)
        // Any other failure: no retry.
        assertEquals(listOf("first"), request(refused).first)
        // Across three requests, only the two retries asked for a new token.
        assertEquals(2, issued)
    }

    @Test
    fun theLicenceCipherOpensOnlyWithItsSecretAndExpiryEndsUse() {
        val cipher = LicenseCipher()
        val text = """{"licence":"text"}"""
        val sealed = cipher.encrypt(text, SECRET)
        // Only the same secret opens what it sealed.
        assertEquals(text, cipher.decrypt(sealed, SECRET))
        assertFalse(sealed.contains(text))
        assertNotEquals(sealed, cipher.encrypt(text, SECRET)) // a fresh IV each time
        // A wrong secret must fail with a GeneralSecurityException, not return garbled text.
        assertThrows(GeneralSecurityException::class.java) { cipher.decrypt(sealed, "other-secret") }

        // Usable only when applied, still on disk and not expired (whole seconds, strictly before).
        val file = File(context.filesDir, "licence-file").apply { writeText("x") }
        // Whole seconds, matching expiresAtEpochSec.
        val now = System.currentTimeMillis() / 1000
        fun usable(status: OfflineLicenseApplyStatus, expiresAt: Long?) =
            OfflineCapability(authStatus = status, expiresAtEpochSec = expiresAt, modelBundleVersion = null, licenseFilePath = file.path).isUsable
        assertTrue(usable(OfflineLicenseApplyStatus.SUCCESS, null))
        assertTrue(usable(OfflineLicenseApplyStatus.SUCCESS, now + 60))
        // An expiry equal to now is already unusable; it must be strictly after now.
        assertFalse(usable(OfflineLicenseApplyStatus.SUCCESS, now))
        assertFalse(usable(OfflineLicenseApplyStatus.SIGNATURE_INVALID, null))
        file.delete()
        // With SUCCESS and no expiry, a missing file alone still makes it unusable.
        assertFalse(usable(OfflineLicenseApplyStatus.SUCCESS, null))
    }

    private companion object {
        const val SECRET = "secret-1"
    }
}
