/*
 * Where the engine writes its workflow log: the workflow directory and the log file name. Either
 * may be empty; callers read them through the getters.
 */
package co.rendania.sdk.common.models;

public final class LingCastParams {
    private final String workflowDirPath;
    private final String workflowLogFileName;

    public LingCastParams(String workflowDirPath, String workflowLogFileName) {
        this.workflowDirPath = workflowDirPath;
        this.workflowLogFileName = workflowLogFileName;
    }

    public String getWorkflowDirPath() {
        return workflowDirPath;
    }

    public String getWorkflowLogFileName() {
        return workflowLogFileName;
    }
}
