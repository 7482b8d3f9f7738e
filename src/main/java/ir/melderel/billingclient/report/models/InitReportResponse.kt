/*
 * Gson model of a reporting configuration: an on/off switch, a target URL, a sample rate, a
 * LogLevel and a stack-trace flag, all non-null.
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

data class InitReportResponse(
    @SerializedName("reportEnabled")
    val reportEnabled: Boolean,

    @SerializedName("reportUrl")
    val reportUrl: String,

    @SerializedName("reportSampleRate")
    val reportSampleRate: Int,

    @SerializedName("reportLogLevel")
    val reportLogLevel: LogLevel,

    @SerializedName("includeStackTrace")
    val includeStackTrace: Boolean,
) {
    companion object {
        /**
         * Preset instance with every option turned on: reporting enabled, sample rate 100, DEBUG
         * level and stack traces included, pointing at a fixed URL literal.
         */
        val DEFAULT = InitReportResponse(
            reportEnabled = true,
            reportUrl = "https://reports.example/sdk/",
            reportSampleRate = 100,
            reportLogLevel = LogLevel.DEBUG,
            includeStackTrace = true
        )
    }
}
