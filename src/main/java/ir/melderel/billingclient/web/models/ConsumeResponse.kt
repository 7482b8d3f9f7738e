package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * answer of consume
 * @property consumed true when the purchase was consumed
 */
data class ConsumeResponse(
    @SerializedName("consumed")
    val consumed: Boolean,
)
