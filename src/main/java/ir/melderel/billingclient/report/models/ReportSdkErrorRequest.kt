/*
 * Gson body of one SDK error report, combining version, Scenario, Method, error code and message
 * with a session id and a nested DeviceInfo.
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

/**
 * Only host and stackTrace are nullable; with default Gson settings a null one is left out of the
 * JSON.
 */
data class ReportSdkErrorRequest(
    @SerializedName("melderelVersion")
    val melderelVersion: Int,

    @SerializedName("scenario")
    val scenario: Scenario,

    @SerializedName("method")
    val method: Method,

    @SerializedName("errorCode")
    val errorCode: Int,

    @SerializedName("message")
    val message: String,

    @SerializedName("sdkSessionId")
    val sdkSessionId: String,

    @SerializedName("host")
    val host: String?,

    @SerializedName("device")
    val device: DeviceInfo,

    @SerializedName("stackTrace")
    val stackTrace: String?,
)
