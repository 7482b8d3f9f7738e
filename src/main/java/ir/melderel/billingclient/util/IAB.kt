package ir.melderel.billingclient.util

import android.app.Activity

/**
 * One way of reaching the market: its bound billing service ([ServiceIAB]), broadcasts to the
 * market app ([BroadcastIAB]) or the web payment ([WebIAB]). IabHelper picks one at setup.
 * Listeners are called on the main thread.
 */
abstract class IAB {
    abstract fun launchPurchaseFlow(
        activity: Activity,
        sku: String,
        itemType: String,
        developerPayload: String?,
        listener: (IabResult, Purchase?) -> Unit,
    )

    abstract fun consume(purchase: Purchase, listener: (IabResult) -> Unit)
}
