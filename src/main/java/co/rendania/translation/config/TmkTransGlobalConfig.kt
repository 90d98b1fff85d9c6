/*
 * Holds the translation SDK's global settings: auth credentials, online identity, diagnosis
 * options, network and offline-model endpoints, and timeout. The constructor is private, so
 * instances come only from the nested Builder. The Builder collects values and trims or normalizes
 * strings as they arrive, then build() copies every field onto a fresh instance. The public
 * properties stay mutable afterwards, and direct writes bypass the Builder's checks. Both resolved
 * URLs are recomputed on every read, so later edits to the environment or override fields take
 * effect immediately.
 */
package co.rendania.translation.config

class TmkTransGlobalConfig private constructor() {
    var appId: String? = null
    var appSecret: String? = null
    var tenantId: String? = null
    var externalUserId: String? = null
    var installId: String? = null
    /** 诊断配置；宿主不设置时使用默认值。 */
    var diagnosisConfig: TmkDiagnosisConfig = TmkDiagnosisConfig()
    /** 诊断开关，读写 diagnosisConfig.enabled。 */
    var diagnosisEnabled: Boolean
        get() = diagnosisConfig.enabled
        set(value) {
            // Replaces the whole config with a copy that differs only in enabled, so other
            // diagnosis settings survive the toggle.
            diagnosisConfig = diagnosisConfig.copy(enabled = value)
        }
    var diagnosisConsoleEnabled: Boolean = true
    var diagnosisEncryptionEnabled: Boolean = true
    var diagnosisPublicKey: String? = null
    var networkEnvironment: TmkTranslationNetworkEnvironment = TmkTranslationNetworkEnvironment.TEST
    var networkBaseURL: String? = null
    var offlineModelBaseURL: String? = null
    /**
     * Computed on each access from the current override; nothing is cached.
     */
    val resolvedOfflineModelBaseURL: String
        get() = TmkOfflineModelEndpointConfig.resolveBaseURL(offlineModelBaseURL)
    /** null 表示未设置；否则为超时秒数。 */
    var networkTimeoutSeconds: Long? = null
    /**
     * Built from networkEnvironment plus the optional networkBaseURL on every read, so changing
     * either field changes the result.
     */
    val resolvedNetworkBaseURL: String
        get() = TmkNetworkEndpointConfig(networkEnvironment, networkBaseURL).resolvedBaseURL

    class Builder {
        private var appId: String? = null
        private var appSecret: String? = null
        private var tenantId: String? = null
        private var externalUserId: String? = null
        private var installId: String? = null
        private var diagnosisConfig: TmkDiagnosisConfig = TmkDiagnosisConfig()
        private var diagnosisConsoleEnabled: Boolean = true
        private var diagnosisEncryptionEnabled: Boolean = true
        private var diagnosisPublicKey: String? = null
        private var networkEnvironment: TmkTranslationNetworkEnvironment = TmkTranslationNetworkEnvironment.TEST
        private var networkBaseURL: String? = null
        private var offlineModelBaseURL: String? = null
        private var networkTimeoutSeconds: Long? = null

        fun setAuth(appId: String, secret: String): Builder {
            this.appId = appId
            this.appSecret = secret
            return this
        }

        fun setOnlineAuthContext(
            tenantId: String? = null,
            externalUserId: String? = null,
            installId: String? = null
        ): Builder {
            this.tenantId = tenantId.trimToNull()
            this.externalUserId = externalUserId.trimToNull()
            // installId is kept only when externalUserId is absent after trimming. For example,
            // externalUserId "  " becomes null, so installId " a1 " is stored as "a1". With
            // externalUserId "u1", installId is dropped.
            this.installId = if (this.externalUserId == null) installId.trimToNull() else null
            return this
        }

        @Deprecated(
            message = "请使用 setDiagnosisConfig(TmkDiagnosisConfig) 设置诊断配置。",
            replaceWith = ReplaceWith("setDiagnosisConfig(TmkDiagnosisConfig(enabled = enabled))")
        )
        /**
         * Only enabled changes. A later setDiagnosisConfig call overwrites this, so call order
         * matters.
         */
        fun setDiagnosisEnabled(enabled: Boolean): Builder {
            this.diagnosisConfig = diagnosisConfig.copy(enabled = enabled)
            return this
        }

        /** 设置诊断配置。 */
        fun setDiagnosisConfig(config: TmkDiagnosisConfig): Builder {
            // Replaces the entire config, discarding any earlier setDiagnosisEnabled value.
            this.diagnosisConfig = config
            return this
        }

        fun setDiagnosisConsoleEnabled(enabled: Boolean): Builder {
            this.diagnosisConsoleEnabled = enabled
            return this
        }

        fun setDiagnosisEncryptionEnabled(enabled: Boolean): Builder {
            this.diagnosisEncryptionEnabled = enabled
            return this
        }

        fun setDiagnosisPublicKey(publicKey: String?): Builder {
            // A blank or whitespace-only key is stored as null.
            this.diagnosisPublicKey = publicKey.trimToNull()
            return this
        }

        fun setNetworkEnvironment(environment: TmkTranslationNetworkEnvironment): Builder {
            this.networkEnvironment = environment
            return this
        }

        fun setNetworkBaseURL(url: String): Builder {
            this.networkBaseURL = TmkNetworkEndpointConfig.normalizeBaseURL(url)
            return this
        }

        fun setOfflineModelBaseURL(url: String?): Builder {
            this.offlineModelBaseURL = TmkOfflineModelEndpointConfig.normalizeBaseURL(url)
            return this
        }

        fun setNetworkTimeout(seconds: Long): Builder {
            // 上限为换算成毫秒后不超出 Int 范围的最大整秒数
            this.networkTimeoutSeconds = if (seconds in 1L..2147483L) seconds else null
            return this
        }

        fun build(): TmkTransGlobalConfig {
            // The nested class can reach the private constructor.
            val config = TmkTransGlobalConfig()
            config.appId = appId
            config.appSecret = appSecret
            config.tenantId = tenantId
            config.externalUserId = externalUserId
            config.installId = installId
            config.diagnosisConfig = diagnosisConfig
            config.diagnosisConsoleEnabled = diagnosisConsoleEnabled
            config.diagnosisEncryptionEnabled = diagnosisEncryptionEnabled
            config.diagnosisPublicKey = diagnosisPublicKey
            config.networkEnvironment = networkEnvironment
            config.networkBaseURL = networkBaseURL
            config.offlineModelBaseURL = offlineModelBaseURL
            config.networkTimeoutSeconds = networkTimeoutSeconds
            return config
        }

        /**
         * Returns null for null, empty or whitespace-only input, and the trimmed text otherwise.
         */
        private fun String?.trimToNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
    }
}
