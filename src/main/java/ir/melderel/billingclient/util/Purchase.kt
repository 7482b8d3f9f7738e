package ir.melderel.billingclient.util

import org.json.JSONObject

/**
 * One purchase as the market returned it: the purchase JSON exactly as received and its
 * signature. productId, purchaseToken and orderId are read from the JSON; a missing field is null.
 */
class Purchase(json: String, val signature: String, val itemType: String) {
    val originalJson: String = json
    private val parsed = JSONObject(json)
    val sku: String? = parsed.optString("productId").ifEmpty { null }
    val token: String? = parsed.optString("purchaseToken").ifEmpty { null }
    val orderId: String? = parsed.optString("orderId").ifEmpty { null }

    override fun toString(): String = "Purchase($itemType): $originalJson"
}
