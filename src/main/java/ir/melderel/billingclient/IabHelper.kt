/*
 * Sets up billing by trying three ways of reaching the market in turn, then sends purchases and
 * consumes through the one that worked. startSetup binds the market's billing service. When that
 * bind fails or gives no binder, setupWithoutService uses broadcasts if the market app is
 * installed and the web payment otherwise. Every path ends in finishSetup, which reports a failed
 * connection and calls the caller's listener. The chosen transport is stored in iab only on
 * success, so launchPurchaseFlow and consumeAsync depend on a successful setup, and each checks
 * purchases or reports failures on the way back.
 */
package ir.melderel.billingclient

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Base64
import com.android.vending.billing.IInAppBillingService
import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.util.BroadcastIAB
import ir.melderel.billingclient.util.IAB
import ir.melderel.billingclient.util.IabResult
import ir.melderel.billingclient.util.Purchase
import ir.melderel.billingclient.util.ServiceIAB
import ir.melderel.billingclient.util.WebIAB
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.utils.NO_APP_VERSION_CODE
import ir.melderel.billingclient.utils.getAppVersionCodeSafe
import ir.melderel.billingclient.utils.getScenario
import ir.melderel.billingclient.web.MelderelWebPayment
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Entry point of the billing client. startSetup picks how the market is reached: its bound
 * billing service, else broadcasts when the market app is installed, else the web payment.
 * Every purchase's signature is checked against [base64PublicKey] (SHA1withRSA, X.509 key);
 * a purchase that fails the check is answered with -1003.
 */
class IabHelper(context: Context, private val base64PublicKey: String) {
    /**
     * Binds, receivers and transports are all created from the application context, not from the
     * context passed in.
     */
    private val appContext: Context = context.applicationContext
    private var debugLog = false
    /**
     * Null until a setup path succeeds, and it stays null after a failed setup. For example, a
     * service that answers isBillingSupported with 3 gives the listener IabResult(3) and leaves
     * iab null.
     */
    private var iab: IAB? = null

    fun enableDebugLogging(enable: Boolean) {
        debugLog = enable
    }

    fun startSetup(listener: (IabResult) -> Unit) {
        // Logging, ids and reporting are configured here, before any transport is tried, so
        // enableDebugLogging has effect only when it is called before startSetup.
        Logger.configure(isDebug = debugLog)
        IdManager.init(appContext)
        ReportManager.init(appContext, MARKET_PACKAGE)

        val connection = object : ServiceConnection {
            // The framework can call onServiceConnected again after a reconnect; this flag makes
            // the listener fire at most once per startSetup.
            private var answered = false

            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (answered) return
                answered = true
                // No binder means no billing service behind the bind: the next transport is tried.
                if (binder == null) {
                    // The empty bind is released before falling back, and any exception from
                    // unbindService is ignored.
                    runCatching { appContext.unbindService(this) }
                    setupWithoutService(listener)
                    return
                }
                val service = IInAppBillingService.Stub.asInterface(binder)
                // If the remote call throws, the code becomes -1100 (service connection failed).
                val code = runCatching {
                    service.isBillingSupported(ServiceIAB.API_VERSION, appContext.packageName, ITEM_TYPE_INAPP)
                }.getOrDefault(-1100)
                // Only code 0 keeps the service. Any other code ends setup with that failure and
                // does not try broadcasts or the web payment.
                if (code == 0) iab = ServiceIAB(appContext, service)
                finishSetup(IabResult(code, "Billing service"), ServiceIAB::class.java.name, listener)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Logger.w { "billing service disconnected" }
            }
        }
        // A false return from bindService, or a throw caught as false, means no connection
        // callback will come, so the fallback runs at once.
        val bound = runCatching {
            appContext.bindService(Intent(BIND_ACTION).setPackage(MARKET_PACKAGE), connection, Context.BIND_AUTO_CREATE)
        }.getOrDefault(false)
        if (!bound) setupWithoutService(listener)
    }

    private fun setupWithoutService(listener: (IabResult) -> Unit) {
        // Any installed version of the market app selects broadcasts; without the app the web
        // payment is set up.
        if (appContext.getAppVersionCodeSafe(MARKET_PACKAGE) != NO_APP_VERSION_CODE) {
            val broadcast = BroadcastIAB(appContext, MARKET_PACKAGE)
            broadcast.connect { result ->
                if (result.isSuccess) iab = broadcast
                finishSetup(result, BroadcastIAB::class.java.name, listener)
            }
            return
        }
        MelderelWebPayment.init(
            context = appContext,
            sdkVersion = SDK_VERSION,
            onSuccess = {
                iab = WebIAB(appContext)
                finishSetup(IabResult(0, "Web payment"), WebIAB::class.java.name, listener)
            },
            onFailure = { finishSetup(IabResult(3, it.message), WebIAB::class.java.name, listener) },
        )
    }

    private fun finishSetup(result: IabResult, transport: String, listener: (IabResult) -> Unit) {
        Logger.i { "setup via $transport: $result" }
        // Only failures are reported; the listener is called either way.
        if (!result.isSuccess) report(Method.CONNECT, result)
        listener(result)
    }

    fun launchPurchaseFlow(act: Activity, sku: String, listener: (IabResult, Purchase?) -> Unit, extraData: String) {
        // checkNotNull throws IllegalStateException with this message when setup has not
        // succeeded.
        val iab = checkNotNull(iab) { "IabHelper is not set up" }
        iab.launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, extraData) { result, purchase ->
            if (result.isSuccess && purchase != null && !verifyPurchase(purchase.originalJson, purchase.signature)) {
                Logger.e { "purchase signature verification failed for sku $sku" }
                val failed = IabResult(-1003, "Signature verification failed for sku $sku")
                report(Method.PURCHASE, failed)
                listener(failed, purchase)
                return@launchPurchaseFlow
            }
            // Transport failures are reported as they are; a successful, verified purchase is not
            // reported.
            if (!result.isSuccess) report(Method.PURCHASE, result)
            listener(result, purchase)
        }
    }

    fun consumeAsync(purchase: Purchase, listener: (Purchase, IabResult) -> Unit) {
        val iab = checkNotNull(iab) { "IabHelper is not set up" }
        iab.consume(purchase) { result ->
            if (!result.isSuccess) report(Method.CONSUME, result)
            listener(purchase, result)
        }
    }

    private fun report(method: Method, result: IabResult) {
        // The scenario is derived from the current transport, so a report made before setup
        // succeeds sees a null iab.
        ReportManager.reportErrorIfNeeded(
            scenario = iab.getScenario(),
            method = method,
            errorCode = result.response,
            errorMessage = result.message,
        )
    }

    /** True only when [signature] is a valid SHA1withRSA signature of [json] under the key. */
    private fun verifyPurchase(json: String, signature: String): Boolean = try {
        // The key is parsed again on every call. A malformed key, signature or algorithm throws,
        // and the catch turns that into false, so any error counts as a failed check.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
        Signature.getInstance("SHA1withRSA").run {
            initVerify(key)
            // toByteArray uses UTF-8, so the signature must cover the UTF-8 bytes of originalJson
            // exactly as received.
            update(json.toByteArray())
            verify(Base64.decode(signature, Base64.DEFAULT))
        }
    } catch (e: Exception) {
        Logger.e { "signature check failed: $e" }
        false
    }

    companion object {
        const val MARKET_PACKAGE = "ir.mservices.market"
        const val BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND"
        const val ITEM_TYPE_INAPP = "inapp"
        /**
         * Passed to the web payment at init.
         */
        const val SDK_VERSION = 202
    }
}
