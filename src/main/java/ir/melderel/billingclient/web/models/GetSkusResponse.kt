package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * answer of get skus
 * @property skus details of the products found
 */
data class GetSkusResponse(
    @SerializedName("skus")
    val skus: List<SkuDetails>,
)

/**
 * details of one product
 * @property productId product id
 * @property type product type
 * @property price display price
 * @property title product title
 */
data class SkuDetails(
    @SerializedName("productId")
    val productId: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("price")
    val price: String,
    @SerializedName("title")
    val title: String,
)
