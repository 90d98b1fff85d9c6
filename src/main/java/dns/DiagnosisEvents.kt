/*
 * Names of the diagnosis events the SDK writes to its event log, the same names its plain log
 * lines carry.
 */
package dns

object DiagnosisEvents {
    const val LICENSE_SUCCESS = "auth.license.success"
    const val LICENSE_FAILURE = "auth.license.failure"
}
