/*
 * Request body that toggles custom vocabulary; when not set, the flag is sent as false.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class CustomVocabularyReq(
    @SerializedName(
        "custom_vocabulary_enabled"
    ) val custom_vocabulary_enabled: Boolean = false
)
