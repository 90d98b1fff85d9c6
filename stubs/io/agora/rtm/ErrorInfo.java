/*
 * Stand-in for io.agora.rtm.ErrorInfo (Agora RTM / Signaling SDK 2.x): why a call failed.
 */
package io.agora.rtm;

public class ErrorInfo {
    private final int errorCode;
    private final String reason;
    private final String operation;

    public ErrorInfo(int errorCode, String reason, String operation) {
        this.errorCode = errorCode;
        this.reason = reason;
        this.operation = operation;
    }

    @Override
    public String toString() {
        return "ErrorInfo {errorCode: " + errorCode + ", reason: " + reason + ", operation: " + operation + "}";
    }
}
