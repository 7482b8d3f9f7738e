/*
 * Error value holding an HTTP status code and a message, with Gson names that match the fields.
 */
package ir.melderel.billingclient.network.models

import com.google.gson.annotations.SerializedName

data class ErrorDto(
  @SerializedName("httpStatusCode") val httpStatusCode: Int,
  @SerializedName("message") val message: String,
)
