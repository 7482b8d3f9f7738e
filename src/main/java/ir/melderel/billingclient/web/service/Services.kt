/*
 * Declares the web payment calls. Three are asynchronous and answer through onSuccess or
 * onFailure; two are blocking and return the decoded answer. Every call except initSdk takes the
 * baseUrl to address, and deviceId goes with all of them.
 */
package ir.melderel.billingclient.web.service

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InitSdkResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PaymentUrlResponse

/**
 * Web payment calls. The async ones answer on the main thread; the sync ones throw on failure.
 */
interface Services {
    fun initSdk(
        deviceId: String,
        onSuccess: (InitSdkResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    )

    fun getPaymentUrl(
        baseUrl: String,
        deviceId: String,
        sessionId: String,
        callbackUri: String,
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onSuccess: (PaymentUrlResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    )

    fun getInvoice(
        baseUrl: String,
        deviceId: String,
        sessionId: String,
        paymentId: String,
        onSuccess: (InvoiceResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    )

    /**
     * Blocks, and throws instead of returning when the call fails, so the caller must run it off
     * the main thread and catch.
     */
    fun consumeSync(
        baseUrl: String,
        deviceId: String,
        sessionId: String,
        paymentId: String,
        packageName: String,
        purchaseToken: String,
        skuId: String,
    ): ConsumeResponse

    /**
     * Blocking like consumeSync; allSkus may be null.
     */
    fun getSkusSync(
        baseUrl: String,
        deviceId: String,
        packageName: String,
        skus: List<String>,
        type: String,
        allSkus: Boolean?,
    ): GetSkusResponse
}
