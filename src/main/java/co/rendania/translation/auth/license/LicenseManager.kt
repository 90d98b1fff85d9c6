/*
 * Loads an offline licence from local storage or has one issued remotely, applies it through an
 * offline gateway and reports the result as an OfflineCapability. ensureLicense is the entry
 * point: it first tries loadOrIssueLicense, which only reads the cached copy, and otherwise calls
 * validateAndIssue, which checks its inputs and calls issueLicense. Both paths end in
 * applyLicense, which parses the text and asks the gateway to apply it. Whenever an applied
 * licence proves unusable or invalid, the gateway state and the stored file are cleared together.
 */
package co.rendania.translation.auth.license

import android.content.Context
import api.client.DeviceKeyMismatchException
import api.client.LicenseTokenException
import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.OfflineLicenseApplyStatus
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.TokenStoreImpl
import co.rendania.translation.auth.model.AuthTokenIssueRequest
import java.util.Base64

/**
 * Every collaborator has a default, so a no-argument instance uses FileLicenseStorage, the
 * LicenseParser object, DefaultLicenseKeyProvider, RemoteLicenseIssuer and OfflineAuthGateway.
 */
internal class LicenseManager(
  private val cacheStore: LicenseStorage = FileLicenseStorage(),
  private val parser: LicenseParser = LicenseParser,
  private val keyManager: LicenseKeyProvider = DefaultLicenseKeyProvider(),
  private val issuer: LicenseIssuer = RemoteLicenseIssuer,
  private val licenseApplier: OfflineLicenseGateway = OfflineAuthGateway
) {
  companion object {
    @JvmField
    val TAG: String = StringDecryptor.stringFog.decrypt(
      byteArrayOf(-51, -17, 28, -80, 80, 109, -119, -70, -21, -22, 31, -78, 74, 102, -66, -109, -14, -26, 9, -75, 77, 108, -98, -113),
      byteArrayOf(-126, -119, 122, -36, 57, 3, -20, -10)
    )
    /**
     * issueExtra is sent as the modelBundleVersion of every issue request.
     */
    @JvmField
    val issueExtra: String = StringDecryptor.stringFog.decrypt(
      byteArrayOf(),
      byteArrayOf(-19, -7, -102, -65, -48, 27, 46, -100)
    )
  }
  /**
   * Only reads the cache: with no stored licence it logs and returns null without contacting the
   * issuer. The user id is trimmed first, and a blank id throws IllegalArgumentException before
   * any storage access.
   */
  fun loadOrIssueLicense(context: Context, userId: String): OfflineCapability? {
    val appContext = context.applicationContext
    val normalizedUserId = userId.trim()
    require(normalizedUserId.isNotBlank()) {
      StringDecryptor.stringFog.decrypt(
        byteArrayOf(-9, 23, -102, 9, 56, -39, 75, 105, -9, 9, -106, 24, 118, -60, 107, 44, -15, 22, -125, 24, 47),
        byteArrayOf(-108, 123, -13, 108, 86, -83, 24, 12)
      )
    }

    if (cacheStore.hasLicense(appContext)) {
      // Any exception while reading, parsing or applying the cached text is caught here; onFailure
      // clears the gateway and deletes the file, and the method then returns null so the caller
      // can issue a new licence.
      val result = runCatching {
        SdkDiagnosisManager.logSdk(
          TAG,
          "auth.license.cache_hit path=${cacheStore.getLicenseFile(appContext).absolutePath}"
        )
        val licenseContent = cacheStore.readLicense(appContext, normalizedUserId)
        logRawLicense(licenseContent, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()))
        val capability = applyLicense(appContext, licenseContent, normalizedUserId)
        // Cases in order: success and usable returns the capability; success but unusable, or one
        // of the six listed content failures, clears and returns null; any other status is
        // returned as it is, with failureReason set, and the stored file is kept.
        when {
          capability.authStatus.isSuccess && capability.isUsable -> capability
          capability.authStatus.isSuccess && !capability.isUsable -> {
            SdkDiagnosisManager.logSdk(
              TAG,
              StringDecryptor.stringFog.decrypt(
                byteArrayOf(-118, 15, 68, -64, -99, -64, 44, 105, -114, 20, 67, -51, -99, -49, 36, 105, -125, 31, 111, -51, -53, -36, 44, 120, -114, 30),
                byteArrayOf(-21, 122, 48, -88, -77, -84, 69, 10)
              ),
              level = 'W'
            )
            // Drops the applied licence in the gateway, then removes the stored file, so neither
            // side keeps a licence the other has dropped.
            licenseApplier.clearLicense(appContext)
            cacheStore.deleteLicense(appContext)
            null
          }
          capability.authStatus in setOf(
            OfflineLicenseApplyStatus.EMPTY_CONTENT,
            OfflineLicenseApplyStatus.DECRYPT_OR_PARSE_FAILED,
            OfflineLicenseApplyStatus.SIGNATURE_INVALID,
            OfflineLicenseApplyStatus.CLIENT_PACKAGE_OR_DEVICE_MISMATCH,
            OfflineLicenseApplyStatus.MODEL_KEY_EMPTY,
            OfflineLicenseApplyStatus.EXPIRED_OR_NOT_YET_VALID,
          ) -> {
            SdkDiagnosisManager.logSdk(
              TAG,
              "auth.license.cache_invalid status=${capability.authStatus.diagnosticSummary}",
              level = 'W'
            )
            licenseApplier.clearLicense(appContext)
            cacheStore.deleteLicense(appContext)
            null
          }
          else -> {
            capability
          }
        }
      }.onFailure { error ->
        SdkDiagnosisManager.logSdk(
          TAG,
          "auth.license.cache_decrypt_failed action=reissue_required error=${error.message}",
          level = 'W'
        )
        licenseApplier.clearLicense(appContext)
        cacheStore.deleteLicense(appContext)
      }
      // getOrNull turns a caught failure into null.
      return result.getOrNull()
    }
    SdkDiagnosisManager.logSdk(
      TAG,
      StringDecryptor.stringFog.decrypt(
        byteArrayOf(-81, 110, 20, -14, 47, -90, 43, -81, -85, 117, 19, -1, 47, -87, 35, -81, -90, 126, 63, -9, 104, -71, 49, -91, -96, 124),
        byteArrayOf(-50, 27, 96, -102, 1, -54, 66, -52)
      )
    )
    // Reached only when no cached licence exists.
    return null
  }

  /** The cached licence when there is one, else one issued with [token] (the cached user token by default). */
  fun ensureLicense(secret: String, token: String? = TokenStoreImpl.getCachedToken()?.userToken): Result<OfflineCapability> =
    runCatching {
      // Uses the SDK-wide context, not a parameter, and passes secret as the user id to both
      // calls. A null token becomes an empty string, so validateAndIssue's require fails and
      // runCatching reports it as Result.failure.
      val context = TmkTranslationSDK.context
      loadOrIssueLicense(context, secret) ?: validateAndIssue(context, token.orEmpty(), secret)
    }

  /**
   * Both inputs are checked for blankness after trimming; a blank value throws
   * IllegalArgumentException before any network call.
   */
  fun validateAndIssue(context: Context, token: String, userId: String): OfflineCapability {
    require(token.trim().isNotBlank()) {
      StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(98, -127, -80, -89, -3, -123, -52, 4))
    }
    require(userId.trim().isNotBlank()) {
      StringDecryptor.stringFog.decrypt(
        byteArrayOf(-62, 98, 24, -82, 126, -36, 111, -49, -62, 124, 20, -65, 48, -63, 79, -118, -60, 99, 1, -65, 105),
        byteArrayOf(-95, 14, 113, -53, 16, -88, 60, -86)
      )
    }
    return issueLicense(context.applicationContext, token.trim(), userId.trim())
  }

  /**
   * Issues a new licence from the remote issuer, caches the decoded text and then applies it. The
   * text is written before it is applied, so an apply with a non-success status leaves the file in
   * place for the next load to judge.
   */
  fun issueLicense(context: Context, token: String, userId: String): OfflineCapability {
    val request = co.rendania.translation.auth.model.LicenseIssueRequest(
      devicePublicKey = keyManager.getKey(),
      appBinding = AuthTokenIssueRequest.AppBinding(
        platform = StringDecryptor.stringFog.decrypt(
          byteArrayOf(29, -69, -53, 46, -84, 19, 39),
          byteArrayOf(124, -43, -81, 92, -61, 122, 67, -90)
        ),
        bundleIdentifier = context.packageName
      ),
      modelBundleVersion = issueExtra
    )
    // Start time for the duration log; a start at 1000 ms and a finish at 1350 ms logs
    // durationMs=350.
    val startTime = System.currentTimeMillis()
    SdkDiagnosisManager.logSdk(
      TAG,
      "auth.license.issue.start packageName=${context.packageName} modelBundleVersion=offline-pack-260520"
    )
    val response = try {
      issuer.issueLicense(token = token, request = request)
    } catch (error: DeviceKeyMismatchException) {
      // LicenseTokenException 和 DeviceKeyMismatchException 需要原样传播
      throw error
    } catch (error: LicenseTokenException) {
      throw error
    } catch (error: Exception) {
      // Any other failure is logged and rethrown as IllegalStateException with the original as
      // cause, so callers see one exception type for it.
      SdkDiagnosisManager.logSdk(
        TAG,
        "auth.license.reissue_failed network_or_auth_required error=${error.message}",
        level = 'E'
      )
      throw IllegalStateException(
        StringDecryptor.stringFog.decrypt(
          byteArrayOf(
            72, 109, -12, -51, -64, -81, 83, -59, -19, -125, 26, 78, 56, 108, -34, 107, -77, -31, 24, 62,
            75, 120, -121, 13, -80, -95, 120, 20, 34, 52, -103, 82, -30, -89, 23, 78, 49, 121, -47, 88,
            -107, -29, 44, 52, 72, 84, -96, 12, -115, -80, 113, 53, 45, 53, -77, 104, -29, -71, 57
          ),
          byteArrayOf(4, 4, -105, -88, -82, -36, 54, -27)
        ),
        error
      )
    }
    // license 字段为 Base64 编码的文本
    val licenseText = String(Base64.getDecoder().decode(response.license), Charsets.UTF_8).takeIf { it.isNotBlank() }
      ?: throw IllegalStateException(
        StringDecryptor.stringFog.decrypt(
          byteArrayOf(90, -79, 8, -31, -20, -104, -85, 85, 100, -67, 24, -12, -19, -123, -67, 16, 54, -68, 14, -25, -19, -113, -85, 85, 112, -71, 2, -24, -25, -113),
          byteArrayOf(22, -40, 107, -124, -126, -21, -50, 117)
        )
      )
    val durationMs = System.currentTimeMillis() - startTime
    // This fallback is used only in the log line below; nothing stores it.
    val licenseId = response.licenseId ?: StringDecryptor.stringFog.decrypt(
      byteArrayOf(-6, -26, 10),
      byteArrayOf(-108, -113, 102, -30, 28, 33, 39, -108)
    )
    // licenseLength is the length of the Base64 string in the response, not of the decoded text.
    SdkDiagnosisManager.logSdk(
      TAG,
      "auth.license.issue.success durationMs=$durationMs licenseId=$licenseId licenseLength=${response.license.length}"
    )
    logRawLicense(licenseText, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()))

    cacheStore.writeLicense(context, licenseText, userId)
    return applyLicense(context, licenseText, userId).also { capability ->
      if (capability.authStatus.isSuccess && !capability.isUsable) {
        licenseApplier.clearLicense(context)
        cacheStore.deleteLicense(context)
        error(
          StringDecryptor.stringFog.decrypt(
            byteArrayOf(-17, 27, -47, 125, 40, 92, 88, 62, -20, 20, -44, 116, 47, 65, 88, 62, -59, 5, -57, 120, 51, 87, 89),
            byteArrayOf(-96, 125, -73, 17, 65, 50, 61, 30)
          )
        )
      }
    }
  }

  /**
   * Parses the text, then has the gateway apply it for the user; a parse exception propagates
   * before the gateway is called. The fallbacks feed only the log, while the returned capability
   * keeps the parsed fields as nullable values. failureReason is null on success and otherwise
   * holds the status's diagnosticSummary.
   */
  private fun applyLicense(context: Context, licenseContent: String, userId: String): OfflineCapability {
    val parsed = parser.parseLicense(licenseContent)
    val authStatus = licenseApplier.applyLicense(context, licenseContent, userId)
    val expiresAt = parsed.expiresAtEpochSec ?: StringDecryptor.stringFog.decrypt(
      byteArrayOf(83, 105, 104),
      byteArrayOf(61, 0, 4, 113, -98, -16, -33, 118)
    )
    val modelBundleVersion = parsed.modelBundleVersion ?: StringDecryptor.stringFog.decrypt(
      byteArrayOf(-7, 75, -25),
      byteArrayOf(-105, 34, -117, 120, -79, -45, 20, -120)
    )
    val licenseId = parsed.licenseId ?: StringDecryptor.stringFog.decrypt(
      byteArrayOf(-55, 28, -12),
      byteArrayOf(-89, 117, -104, 56, -77, 17, 107, -116)
    )
    SdkDiagnosisManager.logSdk(
      TAG,
      "auth.license.apply.status=${authStatus.diagnosticSummary} expiresAt=$expiresAt modelBundleVersion=$modelBundleVersion licenseId=$licenseId"
    )
    val licenseFilePath = cacheStore.getLicenseFile(context).absolutePath
    return OfflineCapability(
      authStatus = authStatus,
      languagePairs = parsed.languagePairs,
      includedModelIds = parsed.includedModelIds,
      expiresAtEpochSec = parsed.expiresAtEpochSec,
      modelBundleVersion = parsed.modelBundleVersion,
      licenseId = parsed.licenseId,
      licenseFilePath = licenseFilePath,
      failureReason = authStatus.takeUnless { it.isSuccess }?.diagnosticSummary
    )
  }

  /**
   * Logs only the length, licence id and model bundle version, never the content. Parse errors are
   * swallowed so logging cannot throw; applyLicense parses the same text again afterwards.
   */
  private fun logRawLicense(licenseContent: String, source: String) {
    val parsed = runCatching { parser.parseLicense(licenseContent) }.getOrNull()
    val length = licenseContent.length
    val licenseId = parsed?.licenseId ?: StringDecryptor.stringFog.decrypt(
      byteArrayOf(116, -59, -53),
      byteArrayOf(26, -84, -89, -50, 15, -110, -77, -110)
    )
    val modelBundleVersion = parsed?.modelBundleVersion ?: StringDecryptor.stringFog.decrypt(
      byteArrayOf(64, 94, -13),
      byteArrayOf(46, 55, -97, 2, 72, 6, 89, 30)
    )
    SdkDiagnosisManager.logSdk(
      TAG,
      "auth.license.raw.hidden source=$source length=$length licenseId=$licenseId modelBundleVersion=$modelBundleVersion"
    )
  }

}
