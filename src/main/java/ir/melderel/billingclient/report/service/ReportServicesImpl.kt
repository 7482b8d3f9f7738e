/*
 * Implements ReportServices by delegating to one ReportRequestExecutor built from the app package,
 * version code and SDK version. initReport builds its own GET request with the executor's standard
 * headers and parses the reply as InitReportResponse. reportSdkError forwards straight to
 * postIgnoringResponse, which adds the install and session headers.
 */
package ir.melderel.billingclient.report.service

import ir.melderel.billingclient.network.errorFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest
import ir.melderel.billingclient.report.network.ReportRequestExecutor
import okhttp3.Request

internal class ReportServicesImpl(
    appPackage: String,
    appVersionCode: String,
    sdkVersion: String,
) : ReportServices {
    private val requestExecutor = ReportRequestExecutor(
        appPackage = appPackage,
        appVersionCode = appVersionCode,
        sdkVersion = sdkVersion,
    )

    override fun initReport(
        onSuccess: (InitReportResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) {
        try {
            // A JVM system property can override the init URL, and without it the built-in default
            // is used. An invalid URL throws here and is routed to onFailure below.
            val request = requestExecutor.allHeaders(Request.Builder().url(System.getProperty("melderel.report.init", INIT_REPORT_URL)))
                .get()
                .build()
            requestExecutor.enqueue(
                request = request,
                onSuccess = onSuccess,
                onFailure = onFailure,
                responseClass = InitReportResponse::class.java,
            )
        } catch (t: Throwable) {
            onFailure(errorFromThrowable(t))
        }
    }

    override fun reportSdkError(
        reportUrl: String,
        installId: String,
        webSessionId: String?,
        request: ReportSdkErrorRequest,
        onSuccess: () -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) {
        // No try is needed here, because postIgnoringResponse catches its own build errors and
        // reports them through onFailure.
        requestExecutor.postIgnoringResponse(
            url = reportUrl,
            requestBody = request,
            installId = installId,
            webSessionId = webSessionId,
            onSuccess = onSuccess,
            onFailure = onFailure,
        )
    }

    private companion object {
        const val INIT_REPORT_URL = "https://sdk-report.example/v1/init"
    }
}
