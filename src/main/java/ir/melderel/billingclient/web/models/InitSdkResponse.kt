package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * answer of sdk init
 * @property baseUrl base url of the web payment calls
 */
data class InitSdkResponse(
    @SerializedName("baseUrl")
    val baseUrl: String,
)
