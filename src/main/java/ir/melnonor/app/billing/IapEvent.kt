/*
 * Purchase outcomes that BillingManager sends once each through its events flow.
 */
package ir.melnonor.app.billing

import ir.melderel.billingclient.util.Purchase

sealed interface IapEvent {
    data class Bought(val purchase: Purchase) : IapEvent
    data object AlreadyOwned : IapEvent
    data class Failed(val code: Int, val message: String) : IapEvent
}
