package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * answer of payment url request
 * @property url payment page to open in a custom tab
 */
data class PaymentUrlResponse(
    @SerializedName("url")
    val url: String,
)
