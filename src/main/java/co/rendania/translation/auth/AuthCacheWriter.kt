package co.rendania.translation.auth

import co.rendania.translation.auth.model.AuthTokenIssueResponse
import com.google.gson.Gson
import app.crypto2.StringDecryptor
import app.storage.MmkvStore

/**
 * 认证缓存写入器：负责将 OIDC 认证成功后的身份凭证持久化存储
 *
 * 特性：
 * - 单例对象
 * - 一次性写入所有凭证字段
 * - 存储：使用 MmkvStore
 * - JSON 序列化：将认证信息转换为 JSON 字符串
 */
internal object AuthCacheWriter {

    /**
     * OIDC 认证成功后将用户身份核心参数写入本地存储
     *
     * 写入的字段：
     * - oidcAccessToken：用户身份凭证
     * - expiresIn：令牌有效期
     * - userId：用户 ID
     * - tenantId：租户 ID
     * - regionId：区域 ID
     * - roles：用户角色列表
     * - scopes：权限范围列表
     * - offlineAuthEnabled：是否支持离线授权
     * - account：用户账号
     * - packageName：应用包名
     * - oidcTenantId / externalUserId / installId：调用方传入的参数（去除首尾空白，缺省为空串）
     * - issuedAt：令牌发放时间戳
     *
     * @param response OIDC 认证接口返回的令牌信息
     * @param account 用户账号
     * @param packageName 应用包名
     * @param tenantId 租户 ID（可选）
     * @param externalUserId 外部用户 ID（可选）
     * @param installId 安装 ID（可选）
     * @param issuedAt 令牌发放时间戳
     */
    @JvmStatic
    fun saveAuthResponse(
        response: AuthTokenIssueResponse,
        account: String,
        packageName: String,
        tenantId: String?,
        externalUserId: String?,
        installId: String?,
        issuedAt: Long
    ) {
        // 清空旧数据
        MmkvStore.putString(oldDataKey, "")

        // 构建 PersistedOidcSession 对象，一次性包含所有认证信息
        val persist = PersistedOidcSession(
            userToken = response.userToken,
            expiresIn = response.expiresIn,
            userId = response.userId,
            tenantId = response.tenantId,
            regionId = response.regionId,
            roles = response.roles,
            scopes = response.scopes,
            offlineAuthEnabled = response.offlineAuthEnabled,
            clientId = account.trim(),
            packageName = packageName.trim(),
            requestTenantId = tenantId?.trim().orEmpty(),
            requestExternalUserId = externalUserId?.trim().orEmpty(),
            requestInstallId = installId?.trim().orEmpty(),
            issuedAt = issuedAt
        )

        // 使用 JSON 序列化，一次性写入
        val json = gson.toJson(persist)
        MmkvStore.putString(sessionJsonKey, json)

    }

    // ===================== 常量 =====================

    @JvmField
    val sessionJsonKey: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-121, -32, -74, -83, 125, 127, -41, 67, -84, -2, -72, -127, 97, 127, -36, 78, -84, -5, -17),
        byteArrayOf(-13, -115, -35, -14, 18, 22, -77, 32)
    )

    @JvmField
    val oldDataKey: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(),
        byteArrayOf(-84, -119, 115, 54, -9, 104, -62, -59)
    )

    @JvmField
    val gson: Gson = Gson()
}
