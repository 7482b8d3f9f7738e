package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * object for getting sku details
 * @property packageName name of application
 * @property skus product ids
 * @property type product type
 * @property allSkus all products of the application
 */
data class GetSkusRequest(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("skus")
    val skus: List<String>,
    @SerializedName("type")
    val type: String,
    @SerializedName("allSkus")
    val allSkus: Boolean?,
)
