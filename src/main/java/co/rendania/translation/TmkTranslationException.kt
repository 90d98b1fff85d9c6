/*
 * Defines the exception the translation SDK throws, carrying a unified error code plus an optional
 * original code, message and domain from the layer that failed. Callers build it through the
 * constructors or the companion factories: wrap for plain SDK errors, wrapActual when original
 * details exist, and wrapBackend to translate server codes into the SDK range. The descriptive
 * getters resolve errorCode through EntryRegistry on every call. ErrorCodes gathers the
 * numeric constants used as errorCode values.
 */
package co.rendania.translation

import app.crypto2.StringDecryptor
import app.registry.EntryRegistry

/**
 * SDK 翻译异常。
 *
 * errorCode 为统一错误码，SDK 错误码段为 2001000 ~ 2007999；
 * actualErrorCode / actualErrorMessage / actualErrorDomain 记录原始错误信息。
 */
class TmkTranslationException : Exception {
    /**
     * Unified SDK code that the getters below resolve; isSdkErrorCode treats 2001000 through
     * 2007999 as SDK-owned.
     */
    val errorCode: Int
    /**
     * The three actual fields stay null unless the full constructor, or a factory that forwards to
     * it, supplies them; wrapBackend fills them with the backend's code, message and domain.
     */
    val actualErrorCode: Int?
    val actualErrorMessage: String?
    val actualErrorDomain: String?

    constructor(errorCode: Int, message: String) : super(message) {
        // The class has no primary constructor, so Kotlin needs every val set in each secondary
        // constructor; the original-error fields are therefore cleared explicitly.
        this.errorCode = errorCode
        this.actualErrorCode = null
        this.actualErrorMessage = null
        this.actualErrorDomain = null
    }

    constructor(errorCode: Int, message: String, cause: Throwable) : super(message, cause) {
        this.errorCode = errorCode
        this.actualErrorCode = null
        this.actualErrorMessage = null
        this.actualErrorDomain = null
    }

    @JvmOverloads
    constructor(
        errorCode: Int,
        message: String,
        actualErrorCode: Int?,
        actualErrorMessage: String?,
        actualErrorDomain: String? = null,
        cause: Throwable? = null
    ) : super(message, cause) {
        this.errorCode = errorCode
        this.actualErrorCode = actualErrorCode
        this.actualErrorMessage = actualErrorMessage
        this.actualErrorDomain = actualErrorDomain
    }

    /**
     * 获取错误分类
     */
    fun getCategory() = EntryRegistry.getItem(errorCode).category

    /**
     * 获取错误的常量名称
     */
    fun getConstantName(): String {
        // Each getter repeats the lookup rather than caching the descriptor, so the result follows
        // whatever EntryRegistry returns for errorCode at call time.
        return EntryRegistry.getItem(errorCode).constantName
    }

    /**
     * 获取中文错误描述
     */
    fun getChineseDescription(): String {
        return EntryRegistry.getItem(errorCode).chineseDescription
    }

    /**
     * 获取英文错误描述
     */
    fun getEnglishDescription(): String {
        return EntryRegistry.getItem(errorCode).englishDescription
    }

    companion object {
        /**
         * 判断错误码是否属于 SDK 的错误码段。
         */
        @JvmStatic
        fun isSdkErrorCode(errorCode: Int): Boolean {
            // until excludes the end bound, so 2007999 is accepted and 2008000 is not.
            return errorCode in 2001000 until 2008000
        }

        @JvmStatic
        fun wrap(errorCode: Int, message: String, cause: Throwable?): TmkTranslationException {
            // A null cause goes to the message-only constructor, which leaves the Throwable cause
            // unset rather than explicitly null, so initCause can still be called later.
            return if (cause == null) {
                TmkTranslationException(errorCode, message)
            } else {
                TmkTranslationException(errorCode, message, cause)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun wrapActual(
            errorCode: Int,
            message: String,
            actualErrorCode: Int?,
            actualErrorMessage: String?,
            actualErrorDomain: String? = null,
            cause: Throwable? = null
        ): TmkTranslationException {
            // Named arguments pin this call to the full constructor, so the original code, message
            // and domain are recorded even when they are null.
            return TmkTranslationException(
                errorCode = errorCode,
                message = message,
                actualErrorCode = actualErrorCode,
                actualErrorMessage = actualErrorMessage,
                actualErrorDomain = actualErrorDomain,
                cause = cause
            )
        }

        /**
         * 将后端错误码映射为 SDK 错误码；无法映射时使用 fallbackErrorCode，
         * 原始错误码与信息保存在 actualErrorCode / actualErrorMessage 中。
         */
        @JvmStatic
        @JvmOverloads
        fun wrapBackend(
            backendErrorCode: Int,
            backendMessage: String,
            fallbackErrorCode: Int,
            actualErrorDomain: String = StringDecryptor.stringFog.decrypt(
                byteArrayOf(-89, 18, -78, 48, -82, -76, -87),
                byteArrayOf(-59, 115, -47, 91, -53, -38, -51, -93)
            ),
            message: String = backendMessage,
            cause: Throwable? = null
        ): TmkTranslationException {
            // When omitted, actualErrorDomain is decrypted through StringDecryptor on each call,
            // and message defaults to backendMessage. Codes already in the SDK range pass through
            // unchanged and keep no actual details; for example, backend code 2001107 becomes
            // errorCode 2001107 with actualErrorCode null.
            if (isSdkErrorCode(backendErrorCode)) {
                return wrap(backendErrorCode, message, cause)
            }
            // 2007999 表示该后端错误码没有对应的 SDK 错误码
            val mappedErrorCode = when (backendErrorCode) {
                1000 -> 2005000
                1001 -> 2005001
                // Three backend codes collapse into AUTHENTICATION_FAILED, so only actualErrorCode
                // tells them apart.
                1002, 1003, 1005 -> 2001102
                // 2001111 is the value shared by SESSION_EXPIRED and TOKEN_EXPIRED.
                1004 -> 2001111
                2000 -> 2006000
                2001 -> 2006001
                2002 -> 2006002
                2003 -> 2006003
                2004 -> 2006004
                2005 -> 2006005
                2006 -> 2006006
                2007 -> 2006007
                2008 -> 2006008
                2009 -> 2006009
                2010 -> 2006010
                2011 -> 2006011
                2012 -> 2006012
                // Backend 2013 has no entry here and falls to the else branch.
                2014 -> 2006014
                2015 -> 2006015
                2016 -> 2006016
                2017 -> 2006017
                2018 -> 2006018
                2019 -> 2006019
                2020 -> 2006020
                2021 -> 2006021
                3000 -> 2007000
                3001 -> 2007001
                3002 -> 2007002
                else -> 2007999
            }
            // The sentinel is replaced with the caller's fallback. Backend 2013 maps to 2007999
            // and so yields fallbackErrorCode, while backend 1003 yields 2001102. In both cases
            // backendErrorCode and backendMessage are kept as the actual values.
            val errorCode = if (mappedErrorCode != 2007999) mappedErrorCode else fallbackErrorCode
            return wrapActual(
                errorCode,
                message,
                backendErrorCode,
                backendMessage,
                actualErrorDomain,
                cause
            )
        }
    }

    /**
     * Numeric constants for errorCode, grouped by the 2001xxx to 2003xxx segments. TOKEN_EXPIRED
     * reuses SESSION_EXPIRED's value 2001111, so the two compare equal.
     */
    object ErrorCodes{
        /**
         * 内部错误
         */
        const val UNKNOWN_ERROR = 2001999

        // ==================== SDK 通用错误 (2001xxx) ====================

        const val SDK_NOT_INITIALIZED = 2001101
        /**
         * This is the target of backend codes 1002, 1003 and 1005 in wrapBackend.
         */
        const val AUTHENTICATION_FAILED = 2001102
        const val ROOM_CREATION_FAILED = 2001103
        const val CHANNEL_CREATION_FAILED = 2001104
        const val ENGINE_NOT_SUPPORTED = 2001105
        const val INVALID_CONFIGURATION = 2001106
        const val NETWORK_UNAVAILABLE = 2001107
        const val AUDIO_PROCESSING_ERROR = 2001108
        const val TTS_SYNTHESIS_ERROR = 2001109
        const val TRANSLATION_ERROR = 2001110
        const val SESSION_EXPIRED = 2001111
        const val QUOTA_EXCEEDED = 2001112
        const val INVALID_LANGUAGE_CODE = 2001113
        const val ENGINE_INITIALIZATION_FAILED = 2001114
        const val BUFFER_OVERFLOW = 2001115
        const val THREAD_INTERRUPTED = 2001116
        const val OFFLINE_MODEL_NOT_READY = 2001117

        // ==================== 网络相关错误 (2002xxx) ====================

        /** 网络 URL 无效 */
        const val NETWORK_INVALID_URL = 2002001

        /** 网络传输层错误 */
        const val NETWORK_TRANSPORT_ERROR = 2002002

        /** HTTP 状态错误 */
        const val NETWORK_HTTP_STATUS_ERROR = 2002003

        /** 响应解码错误 */
        const val NETWORK_RESPONSE_DECODING_ERROR = 2002004

        /** 网络业务错误（服务器返回的业务错误） */
        const val NETWORK_BUSINESS_ERROR = 2002005

        /** 请求取消 */
        const val REQUEST_CANCELLED = 2002006

        // ==================== 通用错误：状态、部件 (2003xxx) ====================

        /** 状态错误，如在未初始化状态下执行操作 */
        const val INVALID_STATE = 2003002

        /** 依赖模块缺失 */
        const val DEPENDENCY_UNAVAILABLE = 2003003

        /** RTC 操作失败 */
        const val RTC_OPERATION_FAILED = 2003004

        /** 解析错误，如消息解析失败 */
        const val MESSAGE_DECODING_FAILED = 2003005

        /** 创建错误，如创建音频通道失败 */
        const val AUDIO_CHANNEL_CREATION_FAILED = 2003006
        /** Track 事件名称未配置 */
        const val TRACK_EVENT_NOT_CONFIGURED = 2003007
        /** Track 事件名称无效 */
        const val TRACK_EVENT_INVALID_EVENT_NAME = 2003008

        // ==================== RTC 错误 ====================
        const val RTC_BANNED_BY_SERVER = 2003103
        /**
         * The RTC codes share the 2003xxx segment with the state and component codes above.
         */
        const val RTC_JOIN_FAILED = 2003104
        const val RTC_REJECTED_BY_SERVER = 2003110
        const val RTC_USER_BANNED = 2003123

        // ==================== Token 错误 ====================
        const val TOKEN_EXPIRED = 2001111
    }
}
