package ir.melderel.billingclient.web

import android.content.Context
import android.content.pm.PackageManager

import com.google.gson.Gson

import ir.melderel.billingclient.network.errorDataFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.utils.getAppVersionCodeSafe
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity
import ir.melderel.billingclient.web.helpers.IntentHelper
import ir.melderel.billingclient.web.helpers.SharedPreferencesHelper
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PurchaseData
import ir.melderel.billingclient.web.service.OkHttpServices
import ir.melderel.billingclient.web.service.Services

import java.util.UUID

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Main object for the MelderelWebPayment SDK.
 * Provides functions to:
 * 1. Initialize the SDK
 * 2. Start the purchase flow
 *
 * SDK initialization state is managed internally based on when the SDK is called.
 */
object MelderelWebPayment {
    private lateinit var services: Services
    private lateinit var appContext: Context
    /**
     * Null until the first successful init. Every public entry point checks it before use.
     */
    private var baseUrl: String? = null
    private var initialized: Boolean = false
    private var initInProgress: Boolean = false

    // Callback for purchase completion
    private var onPurchaseCallback: ((PurchaseData) -> Unit)? = null
    // Callback for purchase loading
    private var onPurchaseLoadingCallback: (() -> Unit)? = null
    // Callback for purchase error
    private var onPurchaseErrorCallback: ((ErrorDto) -> Unit)? = null
    // Callback to close the Custom Tab
    private var closeCustomTabCallback: (() -> Unit)? = null
    // Callback for when user dismisses the Custom Tab
    private var onPaymentDismissCallback: (() -> Unit)? = null

    // Tracks whether paymentCallback deep link was received during current session
    private var paymentCallbackReceived: Boolean = false

    // Queue callbacks registered while an init request is in-flight
    private val pendingOnSuccess = mutableListOf<(Boolean) -> Unit>()
    private val pendingOnFailure = mutableListOf<(ErrorDto) -> Unit>()

    private val gson: Gson = Gson()
    /**
     * Needs appContext, so it must not be touched before init. Every method that uses it runs the
     * init check first.
     */
    private val sharedPreferencesHelper: SharedPreferencesHelper by lazy { SharedPreferencesHelper(appContext) }

    /**
     * Initializes the MelderelWebPayment SDK.
     * Must be called before startWebPayment.
     *
     * @param context The context; its application context is kept by the SDK.
     * @param onSuccess Called after init completes (or returns immediately if already initialized).
     *   Provides [isProviderAppInstalled] — true if a Custom Tab browser provider is installed.
     * @param onFailure Called if initialization fails with an error.
     */
    @JvmStatic
    @Synchronized
    @JvmOverloads
    fun init(
        context: Context,
        sdkVersion: Int,
        onSuccess: (isProviderAppInstalled: Boolean) -> Unit = {},
        onFailure: (ErrorDto) -> Unit = {},
    ) {
        Logger.i { "MelderelPayment.init() called" }
        // Replaced on every call, even when already initialized. Only the application context is
        // kept, never the caller's own context.
        appContext = context.applicationContext

        Logger.i { "MelderelPayment installId=${IdManager.installId} sdkVersion=$sdkVersion" }

        // The fixed URL only serves to ask whether any activity can open a Custom Tab. It is
        // queried on every call, so an already-initialized caller still gets a current answer.
        val isProviderAppInstalled = context.packageManager
            .queryIntentActivities(IntentHelper.customTabIntent("https://melderel.ir"), PackageManager.MATCH_DEFAULT_ONLY)
            .isNotEmpty()

        // Already-initialized callers are answered at once and never queued.
        if (initialized) {
            onSuccess(isProviderAppInstalled)
            return
        }

        // Queue callbacks; if an init is already in-flight, wait for its result
        pendingOnSuccess.add(onSuccess)
        pendingOnFailure.add(onFailure)

        // The callbacks are already queued above, so returning here still delivers a result to
        // this caller.
        if (initInProgress) {
            Logger.i { "MelderelPayment.init() — request already in-flight, queued callback" }
            return
        }

        initInProgress = true

        // Built only when no request is in flight, so a queued caller's sdkVersion is not used.
        services = OkHttpServices(
            packageName = appContext.packageName,
            appVersion = appContext.getAppVersionCodeSafe().toString(),
            sdkVersion = sdkVersion.toString()
        )
        // Only the first caller reaches this request. Callers queued while it is in flight get
        // this call's isProviderAppInstalled value, not one from their own context.
        services.initSdk(
            deviceId = IdManager.installId,
            onSuccess = { response ->
                Logger.i { "SDK initialized: ${response.baseUrl}" }
                val callbacks: List<(Boolean) -> Unit>
                synchronized(MelderelWebPayment::class.java) {
                    // State changes and list draining happen under init's lock (the class), but the
                    // callbacks run after it is released. A callback can then call init again
                    // without finding the queue half-cleared.
                    baseUrl = response.baseUrl
                    initialized = true
                    initInProgress = false
                    callbacks = pendingOnSuccess.toList()
                    pendingOnSuccess.clear()
                    pendingOnFailure.clear()
                }
                callbacks.forEach { it(isProviderAppInstalled) }
            },
            onFailure = { error ->
                Logger.e { "SDK init failed: $error" }
                ReportManager.reportErrorIfNeeded(
                    scenario = Scenario.WEB,
                    method = Method.CONNECT,
                    errorCode = error.httpStatusCode,
                    errorMessage = "Web SDK init failed: ${error.message}",
                    baseUrl = baseUrl,
                    logLevel = LogLevel.DEBUG
                )
                val callbacks: List<(ErrorDto) -> Unit>
                synchronized(MelderelWebPayment::class.java) {
                    // initialized stays false and both queues are emptied, so the next init call
                    // sends a fresh request instead of waiting forever.
                    initInProgress = false
                    callbacks = pendingOnFailure.toList()
                    pendingOnSuccess.clear()
                    pendingOnFailure.clear()
                }
                callbacks.forEach { it(error) }
            }
        )
    }

    /**
     * Starts a new web payment process for a specific purchase.
     * This method internally fetches the payment URL and opens it in a [CustomTabLauncherActivity].
     *
     * @param packageName The package name of the application for which the purchase is being made.
     * @param skuId The stock keeping unit (SKU) identifier of the product to purchase.
     * @param developerPayload Optional developer-specific payload for tracking or verification purposes.
     * @param onPurchaseFinished Called when purchase completes with the purchase details from the invoice.
     * @param onPurchaseLoading Called when purchase is about to start loading.
     * @param onPurchaseError Called when purchase fails with an error.
     * @param onPaymentDismissed Called when the user dismisses/closes the payment Custom Tab before completing.
     */
    @JvmStatic
    fun startWebPayment(
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onPurchaseFinished: (PurchaseData) -> Unit,
        onPurchaseLoading: () -> Unit = {},
        onPurchaseError: (ErrorDto) -> Unit = {},
        onPaymentDismissed: () -> Unit = {},
    ) {
        Logger.i { "startWebPayment() called with packageName=$packageName, skuId=$skuId, developerPayload=$developerPayload" }

        // Throws IllegalStateException until an init request has succeeded; a queued or failed
        // init does not satisfy it.
        check(::appContext.isInitialized && initialized && baseUrl != null) {
            "Call MelderelPayment.init() first"
        }

        // Store callbacks for later use in paymentCallback and paymentDismissCallback
        onPurchaseCallback = onPurchaseFinished
        onPurchaseLoadingCallback = onPurchaseLoading
        onPurchaseErrorCallback = onPurchaseError
        onPaymentDismissCallback = onPaymentDismissed
        // Reset for each new attempt; otherwise a callback from an earlier session would suppress
        // this session's dismiss handling.
        paymentCallbackReceived = false

        // Clear previously stored purchase data
        sharedPreferencesHelper.remove()
        Logger.v { "SharedPreferencesHelper: Saved purchase data cleared" }

        // Once the removal above runs, an earlier purchase's payment and session IDs can no longer
        // be read back by consumeSync.
        val callbackUri = IntentHelper.callbackIntentUri(packageName)
        // A new random ID per attempt. It is sent with the URL request and attached to error
        // reports for this attempt.
        val sessionId = UUID.randomUUID().toString()

        services.getPaymentUrl(
            baseUrl = baseUrl!!,
            deviceId = IdManager.installId,
            sessionId = sessionId,
            callbackUri = callbackUri,
            packageName = packageName,
            skuId = skuId,
            developerPayload = developerPayload,
            onSuccess = { paymentUrlResponse ->
                Logger.i { "Payment URL received: $paymentUrlResponse" }
                val launcherIntent = CustomTabLauncherActivity.createIntent(appContext, paymentUrlResponse.url)
                appContext.startActivity(launcherIntent)
            },
            onFailure = { error ->
                Logger.e { "Payment URL fetch failed: $error" }
                ReportManager.reportErrorIfNeeded(
                    scenario = Scenario.WEB,
                    method = Method.PURCHASE,
                    errorCode = error.httpStatusCode,
                    errorMessage = "Payment URL fetch failed: ${error.message}",
                    sessionId = sessionId,
                    baseUrl = baseUrl,
                    logLevel = LogLevel.DEBUG
                )
                onPurchaseErrorCallback?.invoke(error)
                onPurchaseErrorCallback = null
            }
        )
    }

    /**
     * Handles the payment callback from the Melderel payment page.
     *
     * @param paymentId The payment ID returned from the payment page.
     * @param sessionId The session ID for invoice retrieval.
     * @param skuId The stock keeping unit (SKU) identifier of the product to purchase.
     */
    fun paymentCallback(paymentId: String, sessionId: String, skuId: String) {
        Logger.i { "paymentCallback() called with paymentId=$paymentId, sessionId=$sessionId, skuId=$skuId" }

        check(::appContext.isInitialized && initialized && baseUrl != null) {
            "Call MelderelPayment.init() first"
        }

        // Set before the Custom Tab is closed, so a paymentDismissCallback arriving afterwards for
        // this session is ignored.
        paymentCallbackReceived = true

        // Saved before the invoice is fetched. consumeSync reads these IDs back, and it compares
        // skuId against only this most recent purchase.
        sharedPreferencesHelper.save(skuId, sessionId, paymentId)
        Logger.v { "SharedPreferencesHelper: Saved purchase data" }

        // Close the Custom Tab
        closeCustomTabCallback?.invoke()
        // Cleared so a repeated paymentCallback does not try to close the tab a second time.
        closeCustomTabCallback = null

        // Call onPurchaseLoading callback
        onPurchaseLoadingCallback?.invoke()

        // Retrieve Invoice
        services.getInvoice(
            baseUrl = baseUrl!!,
            deviceId = IdManager.installId,
            sessionId = sessionId,
            paymentId = paymentId,
            onSuccess = { invoiceResponse ->
                Logger.i { "Invoice received: $invoiceResponse" }
                val purchaseData = gson.fromJson(invoiceResponse.invoice, PurchaseData::class.java)
                purchaseData.invoiceResponse = InvoiceResponse(
                    invoice = invoiceResponse.invoice,
                    signature = invoiceResponse.signature
                )
                onPurchaseCallback?.invoke(purchaseData)
                onPurchaseCallback = null
                onPurchaseLoadingCallback = null
                onPurchaseErrorCallback = null
                onPaymentDismissCallback = null
            },
            onFailure = { error ->
                Logger.e { "Invoice fetch failed: $error" }
                ReportManager.reportErrorIfNeeded(
                    scenario = Scenario.WEB,
                    method = Method.GET_INVOICE,
                    errorCode = error.httpStatusCode,
                    errorMessage = "Invoice fetch failed: ${error.message}",
                    sessionId = sessionId,
                    baseUrl = baseUrl,
                    logLevel = LogLevel.DEBUG
                )
                onPurchaseErrorCallback?.invoke(error)
                onPurchaseErrorCallback = null
                onPurchaseLoadingCallback = null
                onPurchaseCallback = null
                onPaymentDismissCallback = null
            }
        )
    }

    /**
     * Registers a callback to close the Custom Tab.
     * This is used internally to close the payment page when the purchase is complete.
     */
    fun registerCloseCustomTabCallback(callback: () -> Unit) {
        // A single slot: a new registration replaces the previous one.
        closeCustomTabCallback = callback
    }

    /**
     * Unregisters the close Custom Tab callback.
     */
    fun unregisterCloseCustomTabCallback() {
        closeCustomTabCallback = null
    }

    /**
     * Handles the dismissal of the payment Custom Tab by the user,
     * i.e. the user closed the payment page before completing the payment.
     *
     * If [paymentCallback] was already called for this session, the dismiss is ignored.
     */
    fun paymentDismissCallback() {
        // Once a payment callback has arrived, the purchase outcome comes only through the invoice
        // callbacks, never through a dismiss.
        if (paymentCallbackReceived) {
            return
        }
        Logger.i { "paymentDismissCallback() called — user dismissed Custom Tab" }

        // Dropped without being invoked, because the tab is already gone.
        closeCustomTabCallback = null
        onPaymentDismissCallback?.invoke()
        onPaymentDismissCallback = null

        // All purchase callbacks are dropped, so a late invoice result cannot reach the caller
        // after a dismiss.
        onPurchaseCallback = null
        onPurchaseLoadingCallback = null
        onPurchaseErrorCallback = null
    }

    /**
     * Consumes a previous purchase.
     * Looks up the payment ID and session ID of the last purchase from SharedPreferences.
     * If the SKU ID does not match the last saved purchase, throws an IllegalArgumentException.
     *
     * @param packageName The package name of the application for which the purchase was made.
     * @param token The purchase token to be consumed.
     * @param skuId The stock keeping unit (SKU) identifier of the product being consumed.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun consumeSync(
        packageName: String,
        token: String,
        skuId: String,
        ): ConsumeResponse {
        Logger.i { "consumeSync() called with packageName=$packageName, token=$token, skuId=$skuId" }

        check(::appContext.isInitialized && initialized && baseUrl != null) {
            "Call MelderelPayment.init() first"
        }

        val savedData = sharedPreferencesHelper.load()
        Logger.v { "SharedPreferencesHelper: Loaded purchase data: $savedData" }
        // Fails before any network call, and this exception is not sent to ReportManager.
        if (savedData.skuId != skuId) {
            Logger.e { "consumeSync failed: skuId mismatch" }
            throw IllegalArgumentException("skuId not equal to last purchase")
        }
        val paymentId = savedData.paymentId
        val sessionId = savedData.sessionId

        // Any exception from the service call is rethrown after reporting. A successful result is
        // logged and returned.
        return runCatching {
            services.consumeSync(
                baseUrl = baseUrl!!,
                deviceId = IdManager.installId,
                sessionId = sessionId,
                paymentId = paymentId,
                packageName = packageName,
                purchaseToken = token,
                skuId = skuId
            ).also { Logger.i { "consumeSync success: $it" } }
        }.onFailure { error ->
            Logger.e { "consumeSync failed: $error" }
            // The failure is reported, then getOrThrow rethrows the original exception to the
            // caller unchanged.
            val (httpStatusCode, errorMessage) = errorDataFromThrowable(error)
            ReportManager.reportErrorIfNeeded(
                scenario = Scenario.WEB,
                method = Method.CONSUME,
                errorCode = httpStatusCode,
                errorMessage = "consumeSync() failed: $errorMessage",
                sessionId = sessionId,
                baseUrl = baseUrl,
                logLevel = LogLevel.DEBUG
            )
    }.getOrThrow()
    }

    /**
     * Retrieves information about SKUs from Melderel.
     *
     * @param packageName The package name of the application.
     * @param skus The list of SKU identifiers to query.
     * @param type Optional type parameter (defaults to empty string).
     * @param allSkus Optional flag passed on to the service (defaults to null).
     */
    @JvmStatic
    @Throws(Exception::class)
    fun getSkusSync(
        packageName: String,
        skus: List<String>,
        type: String = "",
        allSkus: Boolean? = null,
    ): GetSkusResponse {
        Logger.v { "getSkusSync() called with packageName=$packageName, skus=$skus, type=$type, allSkus=$allSkus" }

        check(::appContext.isInitialized && initialized && baseUrl != null) {
            "Call MelderelPayment.init() first"
        }

        // Same report-then-rethrow pattern as consumeSync, without a sessionId in the report.
        return runCatching {
            services.getSkusSync(
                baseUrl = baseUrl!!,
                deviceId = IdManager.installId,
                packageName = packageName,
                skus = skus,
                type = type,
                allSkus = allSkus
            ).also { Logger.i { "getSkusSync success: $it" } }
        }.onFailure { error ->
            Logger.e { "getSkusSync failed: $error" }
            val (httpStatusCode, errorMessage) = errorDataFromThrowable(error)
            ReportManager.reportErrorIfNeeded(
                scenario = Scenario.WEB,
                method = Method.GET_SKUS,
                errorCode = httpStatusCode,
                errorMessage = "getSkusSync() failed: $errorMessage",
                baseUrl = baseUrl,
                logLevel = LogLevel.DEBUG
            )
        }.getOrThrow()
    }

}
