package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * object for consuming a purchase
 * @property paymentId id of payment
 * @property packageName name of application
 * @property purchaseToken purchase token
 * @property skuId product id
 */
data class ConsumeRequest(
    @SerializedName("paymentId")
    val paymentId: String,
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("purchaseToken")
    val purchaseToken: String,
    @SerializedName("skuId")
    val skuId: String,
)
