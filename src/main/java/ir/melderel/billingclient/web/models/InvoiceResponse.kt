package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * invoice of a paid payment
 * @property invoice purchase json (the fields of [PurchaseData] without invoiceResponse)
 * @property signature signature of invoice
 */
data class InvoiceResponse(
    @SerializedName("invoice")
    val invoice: String,
    @SerializedName("signature")
    val signature: String,
)
