/*
 * Writes the start, success and failure of a channel or room operation as lines of the workflow
 * log that the given extraParams point at (through SdkDiagnosisManager.logWorkflow).
 */
package dns

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

object WorkflowLogger {
    private const val TAG = "WorkflowLogger"

    fun logStart(params: Map<String, Any?>, operation: String, fields: Map<String, Any?>) {
        val details = fields.entries.joinToString(" ") { "${it.key}=${it.value}" }
        SdkDiagnosisManager.logWorkflow(params, TAG, "$operation START $details".trimEnd(), 'I')
    }

    fun logSuccess(operation: String, params: Map<String, Any?>) {
        SdkDiagnosisManager.logWorkflow(params, TAG, "$operation SUCCESS", 'I')
    }

    fun logFailure(params: Map<String, Any?>, operation: String, code: Int, message: String?) {
        SdkDiagnosisManager.logWorkflow(params, TAG, "$operation FAIL code=$code message=$message", 'E')
    }
}
