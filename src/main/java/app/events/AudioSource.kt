/*
 * Where a piece of session audio is written: the input audio, the TTS output, not saved, or the
 * workflow file. path is the file of the current workflow, set by WorkflowFiles.prepareWorkflow.
 */
package app.events

enum class AudioSource {
    INPUT_AUDIO,
    OUTPUT_TTS_AUDIO,
    NOT_SAVED,
    WORKFLOW_FILE;

    @Volatile
    var path: String = ""
        private set

    fun updatePath(newPath: String) {
        path = newPath
    }
}
