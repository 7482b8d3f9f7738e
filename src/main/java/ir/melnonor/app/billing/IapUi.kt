/*
 * Billing screen state that BillingManager replaces with a new copy on every change.
 */
package ir.melnonor.app.billing

data class IapUi(
    val ready: Boolean = false,
    val available: Boolean = true,
    val busy: Boolean = false,
    val prices: Map<String, String> = emptyMap(),
    val message: String? = null,
    val error: String? = null,
)
