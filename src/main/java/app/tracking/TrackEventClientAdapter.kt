/*
 * Adapts the track-event client interface to the stat library. Configuration, events and flushing
 * become direct static calls. View start and stop are dispatched by reflection onto a service
 * instance, which comes from a static no-argument method of a class loaded by name.
 */
package app.tracking

import android.content.Context
import app.crypto2.StringDecryptor
import co.rendania.sdk.trackevent.TmkTrackEventClient
import co.rendania.sdk.trackevent.TmkTrackEventConfig
import co.rendania.stat.FTStatManager
import co.rendania.stat.StatServiceFactory
import co.rendania.stat.StatTracker

/**
 * track-event 的适配层。
 */
internal class TrackEventClientAdapter : TmkTrackEventClient {

    override fun configure(context: Context, config: TmkTrackEventConfig) {
        FTStatManager.sdkInit(
            config.diagnosisConsoleEnabled,
            config.datawayUrl,
            config.clientToken,
            config.rumAppId,
            config.enableTrack,
            config.isDebug
        )
        // Registers FTStatManager as the service that StatServiceFactory hands out, after its init
        // call.
        StatServiceFactory.set(FTStatManager)
    }

    override fun track(eventName: String, actionType: String, eventParams: Map<String, Any?>) {
        // Copies the params into a new HashMap before passing them on.
        StatTracker.trackEvent(eventName, actionType, HashMap(eventParams))
    }

    override fun flush() {
        FTStatManager.sendStat()
    }

    override fun startView(viewName: String, options: Map<String, Any?>) {
        invokeStatStaticMethod(
            methodName = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            stringArgs = arrayOf(viewName),
            mapArgs = arrayOf(options)
        )
    }

    override fun stopView(options: Map<String, Any?>) {
        invokeStatStaticMethod(
            methodName = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            stringArgs = emptyArray(),
            mapArgs = arrayOf(options)
        )
    }

    private fun invokeStatStaticMethod(
        methodName: String,
        stringArgs: Array<String>,
        mapArgs: Array<Map<String, Any?>>
    ) {
        // Returns silently when the service cannot be loaded. Reflection failures after this point
        // are not caught and propagate to the caller.
        val statService = loadStatService() ?: return
        // Parameter types follow the argument layout: every String argument first, then one
        // HashMap for each map. For example, one string and one map look up (String, HashMap).
        val parameterTypes = buildList {
            repeat(stringArgs.size) { add(String::class.java) }
            repeat(mapArgs.size) { add(HashMap::class.java) }
        }.toTypedArray()
        val method = statService.javaClass.getMethod(methodName, *parameterTypes)
        val values = buildList {
            addAll(stringArgs)
            // Each map is copied into a HashMap so the runtime argument matches the declared
            // HashMap parameter type.
            mapArgs.forEach { add(HashMap(it)) }
        }.toTypedArray()
        method.invoke(statService, *values)
    }

    companion object {
        // 通过反射获取统计服务实例，失败时返回 null
        @JvmStatic
        fun loadStatService(): Any? {
            // Any failure while resolving the class, finding the method or invoking it yields
            // null.
            return runCatching {
                val className = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-69, 14, -98, -3, -48, -3, 51, 110, -68, 10, -35, -107, -30, -37, 72, 80, -97, 13, -100, -79, -41, -27, 80, 124, -74, 0, -108, -74, -60),
                    byteArrayOf(-40, 97, -13, -45, -74, -119, 29, 29)
                )
                val methodName = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(),
                    byteArrayOf(-95, 85, 123, -50, -123, 44, 44, -64)
                )
                val clazz = Class.forName(className)
                val method = clazz.getMethod(methodName)
                // The null receiver makes this a static call, and its return value is the service
                // instance.
                method.invoke(null)
            }.getOrNull()
        }
    }
}
