package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * className for json of purchase
 * @property invoiceResponse invoice of purchase
 * @property orderId id of order
 * @property packageName package name
 * @property productId product id
 * @property purchaseTime purchase time
 * @property developerPayload dev payload
 * @property purchaseToken purchase token
 * @property purchaseState state of purchase
 * @property autoRenew auto renew
 */
data class PurchaseData(
    @SerializedName("invoiceResponse")
    var invoiceResponse: InvoiceResponse,
    @SerializedName("orderId")
    val orderId: String,
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("productId")
    val productId: String,
    @SerializedName("purchaseTime")
    val purchaseTime: Long,
    @SerializedName("developerPayload")
    val developerPayload: String?,
    @SerializedName("purchaseToken")
    val purchaseToken: String,
    @SerializedName("purchaseState")
    val purchaseState: Int,
    @SerializedName("autoRenew")
    val autoRenew: Boolean,
)
