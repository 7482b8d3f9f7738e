/*
 * Declares the two callback-based report calls: initReport fetches an InitReportResponse, and
 * reportSdkError posts a ReportSdkErrorRequest to a caller-supplied URL, with an install ID and an
 * optional session ID.
 */
package ir.melderel.billingclient.report.service

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest

internal interface ReportServices {
    fun initReport(
        onSuccess: (InitReportResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    )

    fun reportSdkError(
        reportUrl: String,
        installId: String,
        webSessionId: String?,
        request: ReportSdkErrorRequest,
        onSuccess: () -> Unit,
        onFailure: (ErrorDto) -> Unit,
    )
}
