/*
 * Wraps MMKV's default instance. initMmkv must run before the other calls. Reads fall back to the
 * given default, or 0, when no instance is returned or the key is missing.
 */
package app.storage

import android.content.Context
import com.tencent.mmkv.MMKV

object MmkvStore {
    @JvmStatic
    fun initMmkv(context: Context) {
        MMKV.initialize(context)
    }

    @JvmStatic
    fun putString(key: String, value: String) {
        MMKV.defaultMMKV()?.encode(key, value)
    }

    @JvmStatic
    fun getString(key: String, default: String): String {
        return MMKV.defaultMMKV()?.decodeString(key, default) ?: default
    }

    @JvmStatic
    fun getInt(key: String): Int {
        return MMKV.defaultMMKV()?.decodeInt(key, 0) ?: 0
    }
}
