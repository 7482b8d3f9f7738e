/*
 * Billing operations a report can name; Gson reads and writes each constant by its PascalCase
 * @SerializedName, so GET_PURCHASES becomes "GetPurchases", not its constant name.
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

enum class Method {
    @SerializedName("Connect")
    CONNECT,
    @SerializedName("GetPurchases")
    GET_PURCHASES,
    @SerializedName("GetSkus")
    GET_SKUS,
    @SerializedName("QueryInventory")
    QUERY_INVENTORY,
    @SerializedName("GetInvoice")
    GET_INVOICE,
    @SerializedName("Purchase")
    PURCHASE,
    @SerializedName("Consume")
    CONSUME
}
