/*
 * Closes a room through a retrying API request and records the start and the outcome in the SDK
 * workflow diagnostics log. runCatching catches any exception thrown while logging the start or
 * sending the request, and logs it as a failure instead of letting it propagate.
 */
package app.crypto2

import app.room2.ApiRequestRunner
import app.room2.CloseRoomLambda
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

/**
 * 关闭房间（协程）。
 * - 发请求并记录返回码/消息
 */
suspend fun closeRoom(
    params: Map<String, Any>,
    roomNo: String,
    token: String?
) {
    val result = runCatching {
        SdkDiagnosisManager.logWorkflow(
            params,
            StringDecryptor.decrypt(
                byteArrayOf(-40, 36, -89, -99),
                byteArrayOf(-118, 107, -24, -48, 52, -73, -108, -116)
            ),
            "ROOM_CLOSE_START roomNo=$roomNo"
        )
        val runner = ApiRequestRunner()
        runner.executeWithRetry(
            block = CloseRoomLambda(
                runner,
                roomNo,
                token?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            )
        )
    }
    result.onSuccess { response ->
        val workflowLevel = if (response.code == 0) 'I' else 'W'
        SdkDiagnosisManager.logWorkflow(
            params,
            StringDecryptor.decrypt(
                byteArrayOf(39, 53, 17, -88),
                byteArrayOf(117, 122, 94, -27, 49, -98, -123, -19)
            ),
            "ROOM_CLOSE_RESULT roomNo=$roomNo code=${response.code} message=${response.message}",
            workflowLevel
        )
    }.onFailure { t ->
        SdkDiagnosisManager.logWorkflow(
            params,
            StringDecryptor.decrypt(
                byteArrayOf(64, -7, 51, -29),
                byteArrayOf(18, -74, 124, -82, 46, 50, 78, 67)
            ),
            "ROOM_CLOSE_FAIL roomNo=$roomNo message=${t.message}",
            'W'
        )
    }
}
