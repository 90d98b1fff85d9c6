/*
 * Bundles four device and app strings, each empty by default, for Gson JSON serialization under
 * the @SerializedName keys.
 */
package co.rendania.sdk.lingcast.common.models

import com.google.gson.annotations.SerializedName

/**
 * Properties are private with no accessors, so callers set them through constructor arguments.
 */
internal class LingCastHeaderParams(
    @SerializedName("rendaniaDeviceModel")
    private var rendaniaDeviceModel: String = "",

    @SerializedName("rendaniaDeviceMode")
    private var rendaniaDeviceMode: String = "",

    @SerializedName("rendaniaAppVersion")
    private var rendaniaAppVersion: String = "",

    @SerializedName("rendaniaDeviceId")
    private var rendaniaDeviceId: String = "",
)
