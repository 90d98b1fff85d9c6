/*
 * Records the steps of room and channel creation for one diagnosis workflow: the dialog request
 * goes to the workflow's network log, the created room, a failure and each workflow step to its
 * workflow log. extraParams are the keys DiagnosisSessionLauncher stores in the channel config.
 */
package dns

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.model.TmkTranslationRoomDialogResponse

class DialogLogger(private val extraParams: Map<String, Any?>) {

    fun logDialogRequest(stage: String, method: String, path: String, headers: Map<String, String>, body: String) {
        val headerText = headers.entries.joinToString(", ") { "${it.key}: ${it.value}" }
        SdkDiagnosisManager.logNetwork(extraParams, "$stage $method $path headers={$headerText} body=$body")
    }

    fun logRoomCreated(stage: String, roomNo: String, apiKind: String, response: TmkTranslationRoomDialogResponse) {
        SdkDiagnosisManager.logWorkflow(
            extraParams,
            TAG,
            "$stage roomNo=$roomNo apiKind=$apiKind region=${response.region} " +
                "speakers=${response.speakers.size} translations=${response.translationList.size}",
        )
    }

    fun logDialogFailure(stage: String, errorCode: Int, errorMessage: String?) {
        SdkDiagnosisManager.logWorkflow(extraParams, TAG, "$stage FAIL code=$errorCode message=$errorMessage", 'E')
    }

    fun logWorkflowStep(step: String, message: String?) {
        SdkDiagnosisManager.logWorkflow(extraParams, TAG, if (message == null) step else "$step message=$message")
    }

    private companion object {
        const val TAG = "DialogLogger"
    }
}
