/*
 * Holds the fields of an offline license. The pairs and model ids are sets, so duplicates
 * collapse, and the nullable fields may be absent.
 */
package co.rendania.translation.auth.license

internal data class ParsedOfflineLicense(
    val languagePairs: Set<OfflineLanguagePair>,          // 支持的翻译方向
    val includedModelIds: Set<String>,                    // 授权可用的模型包
    val expiresAtEpochSec: Long?,                         // 过期时间（秒）
    val modelBundleVersion: String?,                      // 模型列表版本号
    val licenseId: String?,                               // 授权编号
)
