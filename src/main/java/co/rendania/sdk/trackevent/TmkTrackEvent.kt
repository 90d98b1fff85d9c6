/*
 * Routes the SDK's tracking calls to one swappable TmkTrackEventClient, which is a
 * TrackEventClientAdapter by default. These calls cover configuration, events, views and flushing.
 * Each call is wrapped so that a client exception is logged through SdkDiagnosisManager and never
 * reaches the caller. Configuration, client replacement and shutdown run under one lock. Call
 * replaceClient before configure, because configuration reaches only the client that is current at
 * that moment.
 */
package co.rendania.sdk.trackevent

import android.content.Context

import app.crypto2.StringDecryptor
import app.tracking.TrackEventClientAdapter

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

import com.ft.sdk.FTSdk

object TmkTrackEvent {

    /**
     * Log tag for the diagnosis warnings, decrypted once when the object is initialized.
     */
    private val TAG = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-116, 24, 71, 116, -95, 101, 14, -35, -99, 3, 73, 78, -89),
        byteArrayOf(-40, 117, 44, 32, -45, 4, 109, -74)
    )
    private val lock = Any()
    /**
     * The active client, replaced only through replaceClient and checked against the adapter type
     * at shutdown.
     */
    private var client: TmkTrackEventClient = TrackEventClientAdapter()

    fun configure(context: Context, config: TmkTrackEventConfig) {
        synchronized(lock) {
            runCatching {
                // Passes the application context, so the client is never handed the caller's
                // shorter-lived context.
                client.configure(context.applicationContext, config)
            }.onFailure {
                SdkDiagnosisManager.w(TAG, "track configure failed: ${it.message}")
            }
        }
    }

    fun replaceClient(newClient: TmkTrackEventClient) {
        synchronized(lock) {
            client = newClient
        }
    }

    /**
     * Flushes first so buffered events are sent while the tracking SDK is still running. The two
     * steps are caught separately, so a failed flush still lets shutdown go ahead.
     */
    internal fun shutdown() {
        synchronized(lock) {
            runCatching {
                client.flush()
            }.onFailure {
                SdkDiagnosisManager.w(TAG, "track flush before shutdown failed: ${it.message}")
            }
            runCatching {
                // FTSdk is only shut down when the default client is in use
                if (client is TrackEventClientAdapter) {
                    FTSdk.shutDown()
                }
            }.onFailure { throwable ->
                SdkDiagnosisManager.w(TAG, "track shutdown failed: ${throwable.message}")
            }
        }
    }

    fun track(actionName: String, actionType: String, properties: Map<String, Any>) {
        runCatching {
            client.track(actionName, actionType, properties)
        }.onFailure {
            SdkDiagnosisManager.w(TAG, "track failed action=$actionName error=${it.message}")
        }
    }

    fun flush() {
        runCatching {
            client.flush()
        }.onFailure {
            SdkDiagnosisManager.w(TAG, "track flush failed: ${it.message}")
        }
    }

    fun startView(viewName: String, properties: Map<String, Any> = emptyMap()) {
        runCatching {
            client.startView(viewName, properties)
        }.onFailure {
            SdkDiagnosisManager.w(TAG, "track startView failed: ${it.message}")
        }
    }

    fun stopView(properties: Map<String, Any> = emptyMap()) {
        runCatching {
            client.stopView(properties)
        }.onFailure {
            SdkDiagnosisManager.w(TAG, "track stopView failed: ${it.message}")
        }
    }
}
