/*
 * Maps web payment callbacks onto the IAB listeners. A finished payment becomes a Purchase built
 * from the invoice and its signature, a payment error becomes code 6, and a dismissed page becomes
 * -1005. consume runs the blocking consumeSync on a new thread and posts the result to the main
 * thread.
 */
package ir.melderel.billingclient.util

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.web.MelderelWebPayment

/**
 * Billing through the web payment page when no market app is installed. MelderelWebPayment must
 * have been initialized (IabHelper does it at setup).
 */
class WebIAB(context: Context) : IAB() {
    private val packageName: String = context.packageName
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun launchPurchaseFlow(
        activity: Activity,
        sku: String,
        itemType: String,
        developerPayload: String?,
        listener: (IabResult, Purchase?) -> Unit,
    ) {
        MelderelWebPayment.startWebPayment(
            packageName = packageName,
            skuId = sku,
            developerPayload = developerPayload,
            onPurchaseFinished = { data ->
                listener(IabResult(0, "Success"), Purchase(data.invoiceResponse.invoice, data.invoiceResponse.signature, itemType))
            },
            onPurchaseError = { error -> listener(IabResult(6, error.message), null) },
            onPaymentDismissed = { listener(IabResult(-1005, "User canceled"), null) },
        )
    }

    override fun consume(purchase: Purchase, listener: (IabResult) -> Unit) {
        Thread {
            // A missing token or sku is sent as an empty string. Any exception from consumeSync
            // becomes code 6 carrying its message, or an empty message when it has none.
            val result = runCatching { MelderelWebPayment.consumeSync(packageName, purchase.token.orEmpty(), purchase.sku.orEmpty()) }
                .fold({ IabResult(0, "Consumed") }, { Logger.e { "web consume failed: $it" }; IabResult(6, it.message.orEmpty()) })
            mainHandler.post { listener(result) }
        }.start()
    }
}
