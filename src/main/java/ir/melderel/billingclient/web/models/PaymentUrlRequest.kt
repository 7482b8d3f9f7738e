package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * object for getting data for getting payment url
 * @property callbackIntent call back intent package name
 * @property packageName name of application
 * @property skuId product id
 * @property developerPayload developer payload
 */
data class PaymentUrlRequest(
    @SerializedName("callbackIntent")
    val callbackIntent: String,
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("skuId")
    val skuId: String,
    @SerializedName("developerPayload")
    val developerPayload: String?,
)
