/*
 * Turns each web payment call into an HTTP request on a single RequestExecutor, built with the
 * package, app and sdk versions given here. Init goes to the fixed address or its override; every
 * other call is a path under the baseUrl the caller passes. The install id goes with every
 * request, and the web session id goes with all of them except init and the sku lookup. The async
 * calls pass their callbacks straight through, and the sync ones return what the executor decodes.
 */
package ir.melderel.billingclient.web.service

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.web.models.ConsumeRequest
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusRequest
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InitSdkResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PaymentUrlRequest
import ir.melderel.billingclient.web.models.PaymentUrlResponse
import ir.melderel.billingclient.web.network.RequestExecutor
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * [Services] over [RequestExecutor]. The init address is fixed; the system property
 * "melderel.web.init" replaces it (runs point it at a local server).
 */
class OkHttpServices(
    packageName: String,
    appVersion: String,
    sdkVersion: String,
) : Services {
    private val requestExecutor = RequestExecutor(packageName, appVersion, sdkVersion)

    override fun initSdk(
        deviceId: String,
        onSuccess: (InitSdkResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) = requestExecutor.get(
        url = System.getProperty("melderel.web.init", INIT_URL),
        onSuccess = onSuccess,
        onFailure = onFailure,
        installId = deviceId,
    )

    override fun getPaymentUrl(
        baseUrl: String,
        deviceId: String,
        sessionId: String,
        callbackUri: String,
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onSuccess: (PaymentUrlResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) = requestExecutor.post(
        url = "$baseUrl/payment-url",
        requestBody = PaymentUrlRequest(callbackUri, packageName, skuId, developerPayload),
        onSuccess = onSuccess,
        onFailure = onFailure,
        installId = deviceId,
        webSessionId = sessionId,
    )

    override fun getInvoice(
        baseUrl: String,
        deviceId: String,
        sessionId: String,
        paymentId: String,
        onSuccess: (InvoiceResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) = requestExecutor.get(
        url = "$baseUrl/invoice".toHttpUrl().newBuilder().addQueryParameter("paymentId", paymentId).build().toString(),
        onSuccess = onSuccess,
        onFailure = onFailure,
        installId = deviceId,
        webSessionId = sessionId,
    )

    override fun consumeSync(
        baseUrl: String,
        deviceId: String,
        sessionId: String,
        paymentId: String,
        packageName: String,
        purchaseToken: String,
        skuId: String,
    ): ConsumeResponse = requestExecutor.postSync(
        url = "$baseUrl/consume",
        requestBody = ConsumeRequest(paymentId, packageName, purchaseToken, skuId),
        installId = deviceId,
        webSessionId = sessionId,
    )

    override fun getSkusSync(
        baseUrl: String,
        deviceId: String,
        packageName: String,
        skus: List<String>,
        type: String,
        allSkus: Boolean?,
    ): GetSkusResponse = requestExecutor.postSync(
        url = "$baseUrl/skus",
        requestBody = GetSkusRequest(packageName, skus, type, allSkus),
        installId = deviceId,
    )

    private companion object {
        const val INIT_URL = "https://sdk-web.example/v1/init"
    }
}
